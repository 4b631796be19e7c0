package standin;

/** The server stand-in's actions for members: Facebook login profile, registration, profile, password reset, purchases (getMemberProfile, registerMember, updateMemberProfile, memberResetPassword, getMemberOrderProducts). */
public class MemberActions {

    MemberActions(AppServer server) {
    }
}
