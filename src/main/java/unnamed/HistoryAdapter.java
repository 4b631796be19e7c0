/*
 * Shows a chat history in a RecyclerView, one row per message, in six row kinds: inbound or
 * outbound, each as text, voice clip or image. fetchHistory downloads the whole history on a
 * background thread into historyItems, and the synchronous constructor and refresh wait for that
 * thread before going on. applyFilter, and refresh once a filter is set, copy the matching
 * messages into items, which the count, type and bind methods all read. getItemViewType picks a
 * row kind from each message's direction, text and audio URL, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder fills it in. Voice rows share one MediaPlayer,
 * which releasePlayer frees.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Callback;

import com.zenbetix.como.library.App;
import com.dralevan.SecondStage.MainActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryAdapter extends RecyclerView.Adapter {

    /**
     * Row kinds returned by getItemViewType and switched on by onCreateViewHolder and
     * onBindViewHolder. A view type outside these six values makes onCreateViewHolder return null.
     */
    private static final int INBOUND_IMAGE_TYPE = 1;

    private static final int INBOUND_VOICE_TYPE = 2;

    private static final int INBOUND_TEXT_TYPE = 3;

    private static final int OUTBOUND_IMAGE_TYPE = 4;

    private static final int OUTBOUND_VOICE_TYPE = 5;

    private static final int OUTBOUND_TEXT_TYPE = 6;

    /**
     * Supplies resources, colours, strings and an inflater, and serves as the context for the
     * audio data source and the image dialog.
     */
    private MainActivity activity;

    /**
     * The rows on screen. It stays null until applyFilter runs, or refresh runs with a filter set,
     * so until then getItemCount reports zero rows.
     */
    public ChatHistory items;

    /**
     * The single player shared by every voice row. It is null before the first tap and again after
     * releasePlayer.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Kept from the constructor so that refresh can fetch again with the same values. loginId is
     * also part of the key that filterHistory encrypts with.
     */
    private String accessToken, loginId, baseUrl, appId;
    /**
     * Width and height in pixels that each image holder gives its thumbnail view.
     */
    private int thumbnailSize;

    /**
     * The unfiltered result of the latest fetch, written by the fetch thread. filterHistory reads
     * it as its source.
     */
    private ChatHistory historyItems;
    /**
     * The most recently started fetch thread, which the constructor and refresh join.
     */
    private Thread historyThread;
    /**
     * Encrypted video id stored by applyFilter. While it is non-null, refresh filters each fresh
     * history with it.
     */
    private String filterVideoId;


    /**
     * The image holder being bound at the moment. Each bind of that row kind overwrites it.
     */
    private InboundImageHolder lastInboundImageHolder;
    private OutboundImageHolder lastOutboundImageHolder;

    /**
     * Starts the first fetch at once. With withSync true, the constructor blocks until the fetch
     * thread has finished; otherwise it returns while the download is still running. In both cases
     * items stays null until a filter is applied.
     */
    public HistoryAdapter(MainActivity activity, String baseUrl, String appId, String loginId, String accessToken, int defaultThumbnailSize, Boolean withSync) throws InterruptedException {
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.loginId = loginId;
        this.accessToken = accessToken;
        this.thumbnailSize = defaultThumbnailSize;
        fetchHistory(baseUrl, loginId, accessToken);
        if (withSync) {
            historyThread.join();
        }
    }

    // Keeps the items whose encrypted video id matches the given one.
    private ChatHistory filterHistory(ChatHistory history, String filterVideoId) {
        // Builds a new list and leaves history unchanged. filterVideoId must already be in
        // encrypted form, because each message's plain video id is encrypted with the key "FB"
        // plus loginId and then compared as a string. For example, with loginId 42 the key is
        // "FB42", and only messages whose encrypted id equals filterVideoId are kept.
        ChatHistory filtered = new ChatHistory();
        for (int i = 0; i < history.size(); i++) {
            AppUtils.logEvent("video Id", AppUtils.encrypt(history.get(i).getVideoId(), "FB" + loginId) + "    " + filterVideoId);
            if (AppUtils.encrypt(history.get(i).getVideoId(), "FB" + loginId).equals(filterVideoId)) {
                filtered.add(history.get(i));
            }
        }

        AppUtils.logEvent("FilteredHistoryItemObject", "FILTERED");
        AppUtils.logEvent("FilteredHistoryItemObject", "" + filtered.size());
        // Logs the number of kept messages and each kept message's text; the returned list is not
        // affected.
        for (int k = 0; k < filtered.size(); k++) {

            AppUtils.logEvent("message.getMessage", filtered.get(k).getMessage());
        }

        return filtered;
    }


    @Override
    public int getItemCount() {
        // Returns zero when items is null or empty, otherwise its size. The null check is what
        // keeps the list empty before any filter has been applied.
        return (items != null && items.size() != 0) ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null message or the literal "[Audio]" means a media row: voice if the message has an
        // audio URL, image otherwise. Any other message text makes a text row. For example, an
        // outbound message "[Audio]" with no audio URL becomes OUTBOUND_IMAGE_TYPE.
        switch (items.get(position).getDirection()) {
            case "inbound":
                if (items.get(position).getMessage() == null || items.get(position).getMessage().equals("[Audio]")) {
                    if (items.get(position).getAudioUrl() != null) {
                        return INBOUND_VOICE_TYPE;
                    } else { // assume an image
                        return INBOUND_IMAGE_TYPE;
                    }
                } else {
                    return INBOUND_TEXT_TYPE;
                }
            case "outbound":
                if (items.get(position).getMessage() == null || items.get(position).getMessage().equals("[Audio]")) {
                    if (items.get(position).getAudioUrl() != null) {
                        return OUTBOUND_VOICE_TYPE;
                    } else { // assume an image
                        return OUTBOUND_IMAGE_TYPE;
                    }
                } else {
                    return OUTBOUND_TEXT_TYPE;
                }
        }
        // Reached when the direction is neither "inbound" nor "outbound". Such messages are shown
        // as inbound image rows.
        return INBOUND_IMAGE_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                      final int viewType) {
        View view;

        // Outbound bubbles get gray_dark fill and a 3 px gray_dark stroke, inbound ones
        // gray_white. The shared background drawable is recoloured before the row is inflated.
        // The row's bubble then takes its own copy, which recolouring for a later row leaves alone.
        switch (viewType) {

            case OUTBOUND_TEXT_TYPE:
                GradientDrawable outboundTextBubble = (GradientDrawable) activity.getResources().getDrawable(R.drawable.layout_bg);
                outboundTextBubble.setColor(ContextCompat.getColor(activity, R.color.gray_dark));
                outboundTextBubble.setStroke(3, ContextCompat.getColor(activity, R.color.gray_dark));
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_outbound_text_row, parent, false);
                ((View) view.findViewById(R.id.TextView03).getParent()).getBackground().mutate();
                return new OutboundTextHolder(view);
            case OUTBOUND_VOICE_TYPE:
                GradientDrawable outboundVoiceBubble = (GradientDrawable) activity.getResources().getDrawable(R.drawable.layout_bg);
                outboundVoiceBubble.setColor(ContextCompat.getColor(activity, R.color.gray_dark));
                outboundVoiceBubble.setStroke(3, ContextCompat.getColor(activity, R.color.gray_dark));
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_outbound_voice_row, parent, false);
                ((View) view.findViewById(R.id.TextView03).getParent()).getBackground().mutate();
                return new OutboundVoiceHolder(view);
            case OUTBOUND_IMAGE_TYPE:
                GradientDrawable outboundImageBubble = (GradientDrawable) activity.getResources().getDrawable(R.drawable.layout_bg);
                outboundImageBubble.setColor(ContextCompat.getColor(activity, R.color.gray_dark));
                outboundImageBubble.setStroke(3, ContextCompat.getColor(activity, R.color.gray_dark));
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_outbound_image_row, parent, false);
                ((View) view.findViewById(R.id.TextView03).getParent()).getBackground().mutate();
                return new OutboundImageHolder(view);
            case INBOUND_TEXT_TYPE:

                // Create a new view.
                GradientDrawable inboundTextBubble = (GradientDrawable) activity.getResources().getDrawable(R.drawable.layout_bg);
                inboundTextBubble.setColor(ContextCompat.getColor(activity, R.color.gray_white));
                inboundTextBubble.setStroke(3, ContextCompat.getColor(activity, R.color.gray_white));
                view = activity.getLayoutInflater().inflate(R.layout.history_inbound_text_row, parent, false);
                ((View) view.findViewById(R.id.TextView03).getParent()).getBackground().mutate();
                return new InboundTextHolder(view);
            case INBOUND_VOICE_TYPE:

                // Create a new view.
                GradientDrawable inboundVoiceBubble = (GradientDrawable) activity.getResources().getDrawable(R.drawable.layout_bg);
                inboundVoiceBubble.setColor(ContextCompat.getColor(activity, R.color.gray_white));
                inboundVoiceBubble.setStroke(3, ContextCompat.getColor(activity, R.color.gray_white));
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_inbound_voice_row, parent, false);
                ((View) view.findViewById(R.id.TextView03).getParent()).getBackground().mutate();
                return new InboundVoiceHolder(view);
            case INBOUND_IMAGE_TYPE:

                // Create a new view.
                GradientDrawable inboundImageBubble = (GradientDrawable) activity.getResources().getDrawable(R.drawable.layout_bg);
                inboundImageBubble.setColor(ContextCompat.getColor(activity, R.color.gray_white));
                inboundImageBubble.setStroke(3, ContextCompat.getColor(activity, R.color.gray_white));
                view = activity.getLayoutInflater().inflate(R.layout.history_inbound_image_row, parent, false);
                ((View) view.findViewById(R.id.TextView03).getParent()).getBackground().mutate();
                return new InboundImageHolder(view);

        }

        // Reached only for a view type outside the six constants, which getItemViewType does not
        // return.
        return null;
    }

    /**
     * Blocks the calling thread until a fresh fetch finishes. If a filter is set, items is rebuilt
     * from the new history; without one, items keeps its old contents. No change notification is
     * sent here. Returns the reloadable it was given, or null if the wait was interrupted, in
     * which case items is left as it was.
     */
    public Reloadable refresh(Reloadable reloadable) {

        fetchHistory(baseUrl, loginId, accessToken);

        try {
            historyThread.join();
            if (filterVideoId != null) {
                items = filterHistory(historyItems, filterVideoId);
            }

            AppUtils.logEvent("mHistoryObjectFiltered", "refreshed");

        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }

        return reloadable;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 final int position) {
        // Switches on the holder's own view type, which is the type getItemViewType gave for this
        // position. position is captured as final, and the click listeners set here call
        // items.get(position) when tapped, so they index whatever list items holds at that moment.
        switch (holder.getItemViewType()) {

            case INBOUND_IMAGE_TYPE:
                // The load callback acts on this bind's own holder, not on this field, which a
                // later bind may have overwritten by the time the image loads.
                lastInboundImageHolder = (InboundImageHolder) holder;

                // The loading drawable shows while the image loads and stays if the load fails.
                // fit and centerCrop scale the image to fill the square set up by the holder. The
                // full-image dialog listener is attached only after a successful load.
                App.imageRequestManager.load(items.get(position).getImageUrl())
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.loading)
                        .fit()
                        .centerCrop()
                        .into(lastInboundImageHolder.imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Fades the loaded image in from transparent to opaque over 800
                                // ms.
                                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(((InboundImageHolder) holder).imageView, View.ALPHA, 0f, 1f);
                                fadeIn.setDuration(800);
                                fadeIn.start();
                                ((InboundImageHolder) holder).imageView
                                        .setOnClickListener(new ThrottledClickListener() {
                                            @Override
                                            public void onThrottledClick(View v) {
                                                AppUtils.showImageDialog(activity, items.get(position).getImageUrl());
                                            }
                                        });
                            }

                            @Override
                            public void onError() {

                            }
                        });

                // Time labels are black on inbound rows and white on outbound rows.
                lastInboundImageHolder.timeView.setText(items.get(position).getTime());
                lastInboundImageHolder.timeView.setTextColor(Color.BLACK);
                break;
            case INBOUND_VOICE_TYPE:
                final InboundVoiceHolder inboundVoiceHolder = (InboundVoiceHolder) holder;
                inboundVoiceHolder.iconView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Only one clip plays at a time. A tap on any voice row stops and releases
                        // the previous player before it creates a new one. The clip is prepared in
                        // the background and starts once it is ready.
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }

                        // The new player replaces the released one before its data source is set,
                        // so the next tap finds this player in the field.
                        mediaPlayer = new MediaPlayer();

                        try {
                            AppUtils.logEvent("url", "" + Uri.parse(items.get(position).getAudioUrl()));
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setDataSource(activity, Uri.parse(items.get(position).getAudioUrl()));
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer preparedPlayer) {
                                    preparedPlayer.start();
                                }
                            });
                            mediaPlayer.prepareAsync();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                inboundVoiceHolder.timeView.setText(items.get(position).getTime());
                inboundVoiceHolder.timeView.setTextColor(Color.BLACK);
                break;
            case INBOUND_TEXT_TYPE:
                final InboundTextHolder inboundTextHolder = (InboundTextHolder) holder;
                // Inbound message text is drawn in gray_dark, against the gray_white bubble chosen
                // in onCreateViewHolder.
                inboundTextHolder.bodyView.setText(items.get(position).getMessage());
                inboundTextHolder.bodyView.setTextColor(ContextCompat.getColor(activity, R.color.gray_dark));
                inboundTextHolder.timeView.setText(items.get(position).getTime());
                inboundTextHolder.timeView.setTextColor(Color.BLACK);
                break;
            case OUTBOUND_VOICE_TYPE:

                OutboundVoiceHolder outboundVoiceHolder = (OutboundVoiceHolder) holder;

                // Follows the same single-player rule as the inbound voice row: stop and release
                // the old player, then prepare the tapped clip asynchronously.
                outboundVoiceHolder.iconView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }

                        mediaPlayer = new MediaPlayer();

                        try {
                            AppUtils.logEvent("url", "" + Uri.parse(items.get(position).getAudioUrl()));
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setDataSource(activity, Uri.parse(items.get(position).getAudioUrl()));
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer preparedPlayer) {
                                    preparedPlayer.start();
                                }
                            });
                            mediaPlayer.prepareAsync();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                outboundVoiceHolder.timeView.setText(items.get(position).getTime());
                outboundVoiceHolder.timeView.setTextColor(Color.WHITE);
                break;
            case OUTBOUND_TEXT_TYPE:
                OutboundTextHolder outboundTextHolder = (OutboundTextHolder) holder;
                // Outbound text and time are white, against the gray_dark bubble.
                outboundTextHolder.bodyView.setTextColor(ContextCompat.getColor(activity, R.color.white));
                outboundTextHolder.timeView.setTextColor(Color.WHITE);
                outboundTextHolder.bodyView.setText(items.get(position).getMessage());
                // The time label shows the message time, then " - ", then the app_name string.
                outboundTextHolder.timeView.setText(items.get(position).getTime() + " - " + activity.getString(R.string.app_name));
                break;
            case OUTBOUND_IMAGE_TYPE:
                // Same rule as the inbound image case: the callback uses this bind's own holder.
                lastOutboundImageHolder = (OutboundImageHolder) holder;

                // Uses the same load, fade-in and click setup as the inbound image row, with a
                // white time label.
                App.imageRequestManager.load(items.get(position).getImageUrl())
                        .placeholder(R.drawable.loading)
                        .error(R.drawable.loading)
                        .fit()
                        .centerCrop()
                        .into(lastOutboundImageHolder.imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(((OutboundImageHolder) holder).imageView, View.ALPHA, 0f, 1f);
                                fadeIn.setDuration(800);
                                fadeIn.start();
                                ((OutboundImageHolder) holder).imageView
                                        .setOnClickListener(new ThrottledClickListener() {
                                            @Override
                                            public void onThrottledClick(View v) {
                                                AppUtils.showImageDialog(activity, items.get(position).getImageUrl());
                                            }
                                        });

                            }

                            @Override
                            public void onError() {

                            }
                        });

                lastOutboundImageHolder.timeView.setText(items.get(position).getTime());
                lastOutboundImageHolder.timeView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Requires historyItems to be set, so the first fetch must have finished, for example by
     * constructing with withSync true. The filter is stored so that refresh applies it again, and
     * notifyDataSetChanged redraws every row.
     */
    public void applyFilter(String videoId) {
        filterVideoId = videoId;
        AppUtils.logEvent("mHistoryObject.size", "" + historyItems.size());
        AppUtils.logEvent("videoId", "" + videoId);
        items = filterHistory(historyItems, videoId);
        notifyDataSetChanged();
    }

    /**
     * Each call replaces historyThread, so a later join waits only for the newest fetch. The URL
     * always carries "FB" as loginType and starts with App.apiBaseUrl, whatever baseUrl is passed,
     * and takes the app id from the appId field.
     */
    public void fetchHistory(final String baseUrl, final String loginId, final String accessToken) {
        historyThread = new Thread() {
            @Override
            public void run() {
                try {

                    // Each placeholder is replaced literally, and the values go in as they are,
                    // with no URL encoding.
                    String url = (App.apiBaseUrl + "?action=getChat&appId=:app_id&loginType=:loginType&loginId=:loginId&accessToken=:accessToken")
                            .replace(":app_id", appId)
                            .replace(":loginType", "FB")
                            .replace(":loginId", loginId)
                            .replace(":accessToken", accessToken);

                    // the access token is left out of the log
                    AppUtils.logEvent("history_link", url.substring(0, url.lastIndexOf("&accessToken=")));

                    // The response's "data" field is cast to a JSON array and parsed into a new
                    // ChatHistory.
                    JSONArray dataArray = (JSONArray) JsonFetcher.fetchJson(url).get("data");
                    // historyItems is written on the fetch thread. Other threads see it only after
                    // joining historyThread, as the synchronous constructor and refresh do. If the
                    // request or parsing fails, the previous value stays, which is empty before the
                    // first successful fetch.
                    historyItems = new ChatHistory(dataArray);

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    if (historyItems == null) historyItems = new ChatHistory();
                    return;
                }
            }
        };
        // Starts the thread and returns at once. Callers that need the result must join
        // historyThread.
        historyThread.start();
    }

    /**
     * Stops and frees the shared player and clears the field, so a second call does nothing and
     * the next voice tap creates a fresh player.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Text rows keep the message body in TextView02 and the time in TextView03.
     */
    public class InboundTextHolder extends RecyclerView.ViewHolder {

        TextView bodyView;
        TextView timeView;

        public InboundTextHolder(View view) {
            super(view);
            bodyView = view.findViewById(R.id.TextView02);
            timeView = view.findViewById(R.id.TextView03);
        }
    }

    /**
     * Looks up the same two views as InboundTextHolder, in the outbound text layout.
     */
    public class OutboundTextHolder extends RecyclerView.ViewHolder {

        TextView bodyView;
        TextView timeView;

        public OutboundTextHolder(View view) {
            super(view);
            bodyView = view.findViewById(R.id.TextView02);
            timeView = view.findViewById(R.id.TextView03);
        }
    }

    /**
     * Voice rows keep the play icon in row_icon and the time in TextView03. The icon's click
     * listener is replaced on every bind.
     */
    public class InboundVoiceHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        private TextView timeView;

        public InboundVoiceHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.row_icon);
            timeView = view.findViewById(R.id.TextView03);
        }
    }

    public class OutboundVoiceHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        private TextView timeView;

        public OutboundVoiceHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.row_icon);
            timeView = view.findViewById(R.id.TextView03);
        }
    }

    /**
     * Forces the row_icon view into a square of thumbnailSize pixels before layout. Being an inner
     * class, it reads the adapter's thumbnailSize field.
     */
    public class InboundImageHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView timeView;

        public InboundImageHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.row_icon);
            imageView.getLayoutParams().width = thumbnailSize;
            imageView.getLayoutParams().height = thumbnailSize;
            timeView = view.findViewById(R.id.TextView03);
        }
    }

    /**
     * Sizes its thumbnail like InboundImageHolder, using the same thumbnailSize square.
     */
    public class OutboundImageHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView timeView;

        public OutboundImageHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.row_icon);
            imageView.getLayoutParams().width = thumbnailSize;
            imageView.getLayoutParams().height = thumbnailSize;
            timeView = view.findViewById(R.id.TextView03);
        }
    }

}
