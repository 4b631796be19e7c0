/*
 * Displays the shared chat history as a RecyclerView list of message bubbles. getItemCount and
 * getItemViewType read App.chatHistory on every call and choose a row kind from each entry's
 * direction and message marker. onCreateViewHolder tints the bubble drawable and inflates the
 * matching layout, and onBindViewHolder fills the row from entry pos - 1. Image rows load through
 * App.imageRequestManager and fade in once loaded, and voice rows play through a single
 * MediaPlayer held here until releasePlayer. LoadChatTask calls refresh after replacing the
 * history so RecyclerView re-reads count and types.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Callback;

import com.zenbetix.como.library.App;

import java.io.IOException;

/**
 * Chat list adapter. Position 0 is always the title row, and any later position p shows
 * App.chatHistory entry p - 1. View types: 0 title; 1, 2, 3 inbound image, voice, text; 4, 5, 6
 * outbound image, voice, text.
 */
public class TalkAdapter extends RecyclerView.Adapter
{
    /**
     * Overwritten each time a row of view type 1 is bound. A load callback uses its own holder,
     * not this field.
     */
    private InboundImageHolder inboundImageHolder;
    /**
     * Overwritten each time a row of view type 4 is bound. A load callback uses its own holder,
     * not this field.
     */
    private OutboundImageHolder outboundImageHolder;

    /**
     * Provides resources, colours, the inflater for some rows, the context for the image dialog
     * and the MediaPlayer data source.
     */
    private Activity activity;
    /**
     * Text of the row-0 title.
     */
    private String title;
    /**
     * Pixel width and height given to each image row's ImageView when its holder is built.
     */
    private int iconSize;
    /**
     * Shared by all voice rows. Each tap releases whatever player is here before creating the
     * next, so only one player is alive at a time.
     */
    private MediaPlayer audioPlayer;

    public TalkAdapter( Activity activity, String baseUrl, String appId, String title, int iconSize )
    {
        this.activity = activity;
        this.title = title;
        this.iconSize = iconSize;
    }

    /**
     * Holds the menu_title row's views; binding sets the text and colours of titleText and
     * divider.
     */
    public class TitleHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout menuLayout;
        private View divider;
        private TextView titleText;

        public TitleHolder( View v )
        {
            super( v );
            menuLayout = v.findViewById( R.id.menu_title );
            divider = v.findViewById( R.id.line );
            titleText = v.findViewById( R.id.row_title );
        }
    }

    /**
     * Voice row: the icon is the play target and timeText shows the entry time.
     */
    public class InboundVoiceHolder extends RecyclerView.ViewHolder
    {
        ImageView icon;
        private TextView timeText;

        public InboundVoiceHolder( View v )
        {
            super( v );
            icon = v.findViewById( R.id.row_icon );
            timeText = v.findViewById( R.id.TextView03 );
        }
    }

    /**
     * Text rows: messageText carries the message body and timeText the entry time.
     */
    public class InboundTextHolder extends RecyclerView.ViewHolder
    {
        TextView messageText;
        TextView timeText;

        public InboundTextHolder( View v )
        {
            super( v );
            messageText = v.findViewById( R.id.TextView02 );
            timeText = v.findViewById( R.id.TextView03 );
        }
    }

    /**
     * Image rows get a square iconSize image slot. It is fixed in the layout params at creation,
     * so the image load in binding fits and crops into that square.
     */
    public class InboundImageHolder extends RecyclerView.ViewHolder
    {
        ImageView image;
        TextView timeText;

        public InboundImageHolder( View v )
        {
            super( v );
            image = v.findViewById( R.id.row_icon );
            image.getLayoutParams().width = iconSize;
            image.getLayoutParams().height = iconSize;
            timeText = v.findViewById( R.id.TextView03 );
        }
    }

    /**
     * Mirrors the inbound voice holder; only the layout it is built from differs.
     */
    public class OutboundVoiceHolder extends RecyclerView.ViewHolder
    {
        ImageView icon;
        private TextView timeText;

        public OutboundVoiceHolder( View v )
        {
            super( v );
            icon = v.findViewById( R.id.row_icon );
            timeText = v.findViewById( R.id.TextView03 );
        }
    }

    public class OutboundTextHolder extends RecyclerView.ViewHolder
    {
        TextView messageText;
        TextView timeText;

        public OutboundTextHolder( View v )
        {
            super( v );
            messageText = v.findViewById( R.id.TextView02 );
            timeText = v.findViewById( R.id.TextView03 );
        }
    }

    /**
     * Same square sizing as the inbound image holder, applied to the outbound layout.
     */
    public class OutboundImageHolder extends RecyclerView.ViewHolder
    {
        ImageView image;
        TextView timeText;

        public OutboundImageHolder( View v )
        {
            super( v );
            image = v.findViewById( R.id.row_icon );
            image.getLayoutParams().width = iconSize;
            image.getLayoutParams().height = iconSize;
            timeText = v.findViewById( R.id.TextView03 );
        }
    }

    /**
     * viewType comes from getItemViewType, and any value outside 0 to 6 returns null. Inbound
     * types 1 to 3 set the layout_bg fill and its 3 px stroke to white, and outbound types 4 to 6
     * set them to gray, before the row is inflated.
     * The row's bubble then takes its own copy, which recolouring for a later row leaves alone.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        View v;
        switch( viewType )
        {
            case 0:
                // Padding is in pixels: 20 left and right, 10 top and 20 bottom.
                v = LayoutInflater.from( parent.getContext() ).inflate( R.layout.menu_title, parent, false );
                v.setPadding( 20, 10, 20, 20 );
                return new TitleHolder( v );
            case 1:
                GradientDrawable inboundImageBubble = (GradientDrawable) activity.getResources().getDrawable( R.drawable.layout_bg );
                inboundImageBubble.setColor( ContextCompat.getColor( activity, R.color.white ) );
                inboundImageBubble.setStroke( 3, ContextCompat.getColor( activity, R.color.white ) );
                // attachToRoot is false because RecyclerView attaches the row itself.
                v = activity.getLayoutInflater().inflate( R.layout.history_inbound_image_row, parent, false );
                ( (View) v.findViewById( R.id.TextView03 ).getParent() ).getBackground().mutate();
                return new InboundImageHolder( v );
            case 2:
                GradientDrawable inboundVoiceBubble = (GradientDrawable) activity.getResources().getDrawable( R.drawable.layout_bg );
                inboundVoiceBubble.setColor( ContextCompat.getColor( activity, R.color.white ) );
                inboundVoiceBubble.setStroke( 3, ContextCompat.getColor( activity, R.color.white ) );
                v = LayoutInflater.from( parent.getContext() ).inflate( R.layout.history_inbound_voice_row, parent, false );
                ( (View) v.findViewById( R.id.TextView03 ).getParent() ).getBackground().mutate();
                return new InboundVoiceHolder( v );
            case 3:
                GradientDrawable inboundTextBubble = (GradientDrawable) activity.getResources().getDrawable( R.drawable.layout_bg );
                inboundTextBubble.setColor( ContextCompat.getColor( activity, R.color.white ) );
                inboundTextBubble.setStroke( 3, ContextCompat.getColor( activity, R.color.white ) );
                v = activity.getLayoutInflater().inflate( R.layout.history_inbound_text_row, parent, false );
                ( (View) v.findViewById( R.id.TextView03 ).getParent() ).getBackground().mutate();
                return new InboundTextHolder( v );
            case 4:
                GradientDrawable outboundImageBubble = (GradientDrawable) activity.getResources().getDrawable( R.drawable.layout_bg );
                outboundImageBubble.setColor( ContextCompat.getColor( activity, R.color.gray ) );
                outboundImageBubble.setStroke( 3, ContextCompat.getColor( activity, R.color.gray ) );
                v = LayoutInflater.from( parent.getContext() ).inflate( R.layout.history_outbound_image_row, parent, false );
                ( (View) v.findViewById( R.id.TextView03 ).getParent() ).getBackground().mutate();
                return new OutboundImageHolder( v );
            case 5:
                GradientDrawable outboundVoiceBubble = (GradientDrawable) activity.getResources().getDrawable( R.drawable.layout_bg );
                outboundVoiceBubble.setColor( ContextCompat.getColor( activity, R.color.gray ) );
                outboundVoiceBubble.setStroke( 3, ContextCompat.getColor( activity, R.color.gray ) );
                v = LayoutInflater.from( parent.getContext() ).inflate( R.layout.history_outbound_voice_row, parent, false );
                ( (View) v.findViewById( R.id.TextView03 ).getParent() ).getBackground().mutate();
                return new OutboundVoiceHolder( v );
            case 6:
                GradientDrawable outboundTextBubble = (GradientDrawable) activity.getResources().getDrawable( R.drawable.layout_bg );
                outboundTextBubble.setColor( ContextCompat.getColor( activity, R.color.gray ) );
                outboundTextBubble.setStroke( 3, ContextCompat.getColor( activity, R.color.gray ) );
                v = LayoutInflater.from( parent.getContext() ).inflate( R.layout.history_outbound_text_row, parent, false );
                ( (View) v.findViewById( R.id.TextView03 ).getParent() ).getBackground().mutate();
                return new OutboundTextHolder( v );
        }
        return null;
    }

    @Override
    public void onBindViewHolder( final RecyclerView.ViewHolder holder, int pos )
    {
        // Row 0 is the title and never reads index, so its value of -1 goes unused; row 3, for
        // instance, reads entry 2.
        final int index = pos - 1;
        // The holder's view type is the one getItemViewType returned when the holder was created,
        // so each cast matches the holder class built for that type.
        switch( holder.getItemViewType() )
        {
            case 0:
                TitleHolder titleHolder = (TitleHolder) holder;
                // Title row: black text at 16, which the one-argument setTextSize takes as scaled
                // pixels, over a gray divider.
                titleHolder.titleText.setText( title );
                titleHolder.titleText.setTextColor( Color.BLACK );
                titleHolder.titleText.setTextSize( 16 );
                titleHolder.divider.setBackgroundColor( Color.GRAY );
                break;
            case 1:
                inboundImageHolder = (InboundImageHolder) holder;

                // Placeholder and error both show the loading drawable, and fit with centerCrop
                // scales the image to fill the iconSize square, cropping the overflow.
                App.imageRequestManager.load( App.chatHistory.get( index ).getImageUrl() )
                                       .placeholder( R.drawable.loading )
                                       .error( R.drawable.loading )
                                       .fit()
                                       .centerCrop()
                                       .into( inboundImageHolder.image, new Callback()
                                       {
                                           @Override
                                           public void onSuccess()
                                           {
                                               //Start the animation
                                               ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat( ( (InboundImageHolder) holder ).image, View.ALPHA, 0, 1f );
                                               alphaAnimator.setDuration( 800l );
                                               alphaAnimator.start();

                                               ( (InboundImageHolder) holder ).image.setOnClickListener( new ThrottledClickListener()
                                               {
                                                   @Override
                                                   public void onThrottledClick( View v )
                                                   {
                                                       // The URL is read again at tap time from
                                                       // App.chatHistory, at the index captured when the
                                                       // row was bound.
                                                       AppUtils.showImageDialog( activity, App.chatHistory.get( index ).getImageUrl() );
                                                   }
                                               } );

                                           }

                                           @Override
                                           public void onError() {}
                                       } );
                // The time text is set straight away, whatever happens with the image load.
                inboundImageHolder.timeText.setText( App.chatHistory.get( index ).getTime() );
                inboundImageHolder.timeText.setTextColor( ContextCompat.getColor( activity, R.color.gray_light ) );
                break;
            case 2:
                InboundVoiceHolder inboundVoiceHolder = (InboundVoiceHolder) holder;
                // Each bind replaces the previous listener with a new throttled one, so taps
                // within one second of an accepted tap are ignored.
                inboundVoiceHolder.icon.setOnClickListener( new ThrottledClickListener()
                {
                    @Override
                    public void onThrottledClick( View v )
                    {
                        // The previous player is released before the field is overwritten, so its
                        // resources are freed before the next clip is set up.
                        if( audioPlayer != null )
                        {
                            if( audioPlayer.isPlaying() )
                            {
                                audioPlayer.stop();
                            }
                            audioPlayer.reset();
                            audioPlayer.release();
                        }

                        // The clip is prepared in the background and starts once it is ready.
                        // An IOException is only printed, and the new player stays in audioPlayer.
                        audioPlayer = new MediaPlayer();
                        try
                        {
                            AppUtils.logEvent( "url", Uri.parse( App.chatHistory.get( index ).getAudioUrl() ) + "" );
                            audioPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
                            audioPlayer.setDataSource( activity, Uri.parse( App.chatHistory.get( index ).getAudioUrl() ) );
                            audioPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener()
                            {
                                @Override
                                public void onPrepared( MediaPlayer preparedPlayer )
                                {
                                    preparedPlayer.start();
                                }
                            } );
                            audioPlayer.prepareAsync();
                        }
                        catch( IOException e )
                        {
                            e.printStackTrace();
                        }
                    }
                } );
                inboundVoiceHolder.timeText.setText( App.chatHistory.get( index ).getTime() );
                inboundVoiceHolder.timeText.setTextColor( ContextCompat.getColor( activity, R.color.gray_light ) );
                break;
            case 3:
                InboundTextHolder inboundTextHolder = (InboundTextHolder) holder;
                inboundTextHolder.messageText.setText( App.chatHistory.get( index ).getMessage() );
                // Inbound text is dark gray and its time light gray, on the white bubble set in
                // onCreateViewHolder.
                inboundTextHolder.messageText.setTextColor( ContextCompat.getColor( activity, R.color.gray_dark ) );
                inboundTextHolder.timeText.setText( App.chatHistory.get( index ).getTime() );
                inboundTextHolder.timeText.setTextColor( ContextCompat.getColor( activity, R.color.gray_light ) );
                break;
            case 4:
                outboundImageHolder = (OutboundImageHolder) holder;

                // Same load, fade and click sequence as the inbound image, on this bind's own
                // holder.
                App.imageRequestManager.load( App.chatHistory.get( index ).getImageUrl() )
                                       .placeholder( R.drawable.loading )
                                       .error( R.drawable.loading )
                                       .fit()
                                       .centerCrop()
                                       .into( outboundImageHolder.image, new Callback()
                                       {
                                           @Override
                                           public void onSuccess()
                                           {
                                               //Start the animation
                                               ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat( ( (OutboundImageHolder) holder ).image, View.ALPHA, 0, 1f );
                                               alphaAnimator.setDuration( 800l );
                                               alphaAnimator.start();

                                               ( (OutboundImageHolder) holder ).image.setOnClickListener( new ThrottledClickListener()
                                               {
                                                   @Override
                                                   public void onThrottledClick( View v )
                                                   {
                                                       AppUtils.showImageDialog( activity, App.chatHistory.get( index ).getImageUrl() );
                                                   }
                                               } );

                                           }

                                           @Override
                                           public void onError() {}
                                       } );
                outboundImageHolder.timeText.setText( App.chatHistory.get( index ).getTime() );
                outboundImageHolder.timeText.setTextColor( ContextCompat.getColor( activity, R.color.gray_light ) );
                break;
            case 5:
                OutboundVoiceHolder outboundVoiceHolder = (OutboundVoiceHolder) holder;
                // Outbound voice rows use the same shared-player routine as inbound ones and read
                // the clip from this row's entry.
                outboundVoiceHolder.icon.setOnClickListener( new ThrottledClickListener()
                {
                    @Override
                    public void onThrottledClick( View v )
                    {
                        if( audioPlayer != null )
                        {
                            if( audioPlayer.isPlaying() )
                            {
                                audioPlayer.stop();
                            }
                            audioPlayer.reset();
                            audioPlayer.release();
                        }

                        // The clip is prepared in the background and starts once it is ready.
                        // An IOException is only printed, and the new player stays in audioPlayer.
                        audioPlayer = new MediaPlayer();
                        try
                        {
                            AppUtils.logEvent( "url", Uri.parse( App.chatHistory.get( index ).getAudioUrl() ) + "" );
                            audioPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
                            audioPlayer.setDataSource( activity, Uri.parse( App.chatHistory.get( index ).getAudioUrl() ) );
                            audioPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener()
                            {
                                @Override
                                public void onPrepared( MediaPlayer preparedPlayer )
                                {
                                    preparedPlayer.start();
                                }
                            } );
                            audioPlayer.prepareAsync();
                        }
                        catch( IOException e )
                        {
                            e.printStackTrace();
                        }
                    }
                } );
                outboundVoiceHolder.timeText.setText( App.chatHistory.get( index ).getTime() );
                outboundVoiceHolder.timeText.setTextColor( ContextCompat.getColor( activity, R.color.gray_light ) );
                break;
            case 6:
                OutboundTextHolder outboundTextHolder = (OutboundTextHolder) holder;
                // Outbound text is white over the gray bubble. Unlike inbound rows, its time is
                // followed by " - " and the app_name string.
                outboundTextHolder.messageText.setTextColor( ContextCompat.getColor( activity, R.color.white ) );
                outboundTextHolder.timeText.setTextColor( ContextCompat.getColor( activity, R.color.gray_light ) );
                outboundTextHolder.messageText.setText( App.chatHistory.get( index ).getMessage() );
                outboundTextHolder.timeText.setText( App.chatHistory.get( index ).getTime()
                                      + " - " + activity.getString( R.string.app_name ) );
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        // One row is always kept for the title: a null or empty history gives 1, and 3 entries
        // give 4.
        if( App.chatHistory != null )
        {
            if( App.chatHistory.size() == 0 )
            {
                return 1;
            }
            else
            {
                int items = App.chatHistory.size() + 1;
                // Logged on each count query while the history has entries.
                AppUtils.logEvent( "App.mTalkHistory.size", items + "" );
                return items;
            }
        }
        else
        {
            return 1;
        }
    }

    @Override
    public int getItemViewType( int position )
    {
        AppUtils.logEvent( "TalkAdapter_position", position + "" );

        // A null or empty history makes every position type 0, which matches the single title row
        // from getItemCount.
        if( App.chatHistory != null && App.chatHistory.size() != 0 )
        {
            if( position == 0 )
            {
                return 0;
            }
            else
            {
                // Shifts past the title row so that position indexes App.chatHistory; position 1
                // reads entry 0.
                position--;
                switch( App.chatHistory.get( position ).getDirection() )
                {
                    case "inbound":
                        // A null, "[Audio]" or "[Image]" message marks media, and any other
                        // message is text, type 3. Among media, an entry with no audio URL or
                        // marked "[Image]" is an image, type 1. So "[Audio]" without an audio URL
                        // still shows as an image, while "[Audio]" with one is voice, type 2.
                        if( App.chatHistory.get( position ).getMessage() == null ||
                            App.chatHistory.get( position ).getMessage().equals( "[Audio]" ) ||
                            App.chatHistory.get( position ).getMessage().equals( "[Image]" ) )
                        {

                            if( App.chatHistory.get( position ).getAudioUrl() == null ||
                                App.chatHistory.get( position ).getMessage().equals( "[Image]" ) )
                            {
                                return 1;
                            }
                            else
                            {
                                return 2;
                            }
                        }
                        else
                        {
                            return 3;
                        }
                    case "outbound":
                        // Outbound entries follow the same rule and give image 4, voice 5 or text
                        // 6.
                        if( App.chatHistory.get( position ).getMessage() == null ||
                            App.chatHistory.get( position ).getMessage().equals( "[Audio]" ) ||
                            App.chatHistory.get( position ).getMessage().equals( "[Image]" ) )
                        {

                            if( App.chatHistory.get( position ).getAudioUrl() == null ||
                                App.chatHistory.get( position ).getMessage().equals( "[Image]" ) )
                            {
                                return 4;
                            }
                            else
                            {
                                return 5;
                            }
                        }
                        else
                        {
                            return 6;
                        }
                }
            }
            // An entry whose direction is neither "inbound" nor "outbound" gets type 0 and is drawn as
            // another title row.
            return 0;
        }
        return 0;
    }

    /**
     * Marks all rows changed first, so count and types are re-read on the next layout, and then
     * calls reload on the callback if one is given.
     */
    public void refresh( Reloadable callback )
    {
        notifyDataSetChanged();
        if( callback != null )
        {
            callback.reload();
        }
        AppUtils.logEvent( "App.mTalkHistory", "refreshed" );
    }

    /**
     * Stops and releases the shared player and clears the field, so the next voice tap creates a
     * new one; with no player it does nothing.
     */
    public void releasePlayer()
    {
        if( audioPlayer != null )
        {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }
}
