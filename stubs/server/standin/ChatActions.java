package standin;

/** The server stand-in's actions for the chat with the business (getChat, addChat). */
public class ChatActions {

    ChatActions(AppServer server) {
    }
}
