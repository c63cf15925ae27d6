package br.tv.ole.core_view.fragments;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.entities.Program;
import br.tv.ole.core.entities.Recording;
import br.tv.ole.core.entities.Synopsis;
import br.tv.ole.core.loaders.ChannelLoader;
import br.tv.ole.core.loaders.ReminderLoader;
import br.tv.ole.core.loaders.SynopsisLoader;
import br.tv.ole.core.persistence.entities.Channel;
import br.tv.ole.core.player.Media;
import br.tv.ole.core.util.Formatter;
import br.tv.ole.core_view.R;
import br.tv.ole.core_view.adapters.ChannelPagerAdapter;
import br.tv.ole.core_view.view.OnSwipeTouchListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Video screen fragment that switches between overlays (buttons pane, EPG, synopsis, channel
 * pager, parental control). Before an overlay covers another it records what was visible and
 * focused, so that state can be restored when the overlay closes.
 */
public class FragmentVideo extends FragmentVideoAbstract implements ViewPager.OnPageChangeListener, ChannelLoader.ChannelLoaderListener {

    private ViewGroup                    fragmentVideoRoot;
    private FrameLayout fragmentEpgContainer;
    private RelativeLayout recordingListContainer;
    private ViewGroup synopsisContainer;
    private RelativeLayout channelPagerContainer;
    private LinearLayout buttonsPane;
    private ImageView playerBack;

    private SynopsisLoader synopsisLoader;
    private ReminderLoader reminderLoader;
    private ViewGroup parentalControlContainer;


    private ChannelPagerAdapter channelPagerAdapter;
    private int channelCurrentPage = 0;
    private LinearLayout parentalControlNumericPad;

    private String currentTime;

    private final List<TextView> headerClocks = new ArrayList<>();

    private boolean isFullScreen = false;
    private boolean wasShowingChannelPager = false;

    private View beforeSynopsis;
    private View lastFocusedView;

    private Animation animationFadeIn;
    private Animation animationFadeOut;
    private Animation animationSlideInBottom;
    private Animation animationSlideOutBottom;

    /**
     * Hides the channel pager first. Every option's visibility is recomputed on each show from the
     * current media and the user's services.
     */
    private void showButtonsPane() {

        //Ocultar o seletor de canais
        hideChannelPagerContainer(true, false);

        //Verificar se o usuário possui Vod
        if(this.getMainActivity().hasVod()) {
            buttonsPane.findViewById(R.id.buttonsPaneVod).setVisibility(View.VISIBLE);
            // Right of Menu must point to a visible button, so it skips Vod when Vod is hidden.
            buttonsPane.findViewById(R.id.buttonsPaneMenu).setNextFocusRightId(R.id.buttonsPaneVod);
        }
        else {
            buttonsPane.findViewById(R.id.buttonsPaneVod).setVisibility(View.GONE);
            buttonsPane.findViewById(R.id.buttonsPaneMenu).setNextFocusRightId(R.id.buttonsPaneBack);
        }

        Media media = getMediaPlayer().getCurrentMedia();

        // Favorites, start over and recordings apply only when the current media is a channel.
        if(media instanceof Channel) {
            buttonsPane.findViewById(R.id.buttonsPaneFavorites).setVisibility(View.VISIBLE);
            Channel channel = (Channel) media;
            if(channel.isFavorite())
                ((ImageView) buttonsPane.findViewById(R.id.buttonsPaneFavoritesIcon)).setImageResource(R.drawable.icon_favorites_on);
            else
                ((ImageView) buttonsPane.findViewById(R.id.buttonsPaneFavoritesIcon)).setImageResource(R.drawable.icon_favorites);

            // Opções de Catchup e StartOver
            if((channel.isHasStartOver() || channel.isHasCatchUp())) {
                buttonsPane.findViewById(R.id.buttonsPaneStartOver).setVisibility(View.VISIBLE);
            }
            else
                buttonsPane.findViewById(R.id.buttonsPaneStartOver).setVisibility(View.GONE);

            // Opção de gravação
            ChannelLoader channelLoader = getMainActivity().getChannelLoader();
            if(channelLoader.hasRecordingChannels())
                buttonsPane.findViewById(R.id.buttonsPaneRecordings).setVisibility(View.VISIBLE);
            else
                buttonsPane.findViewById(R.id.buttonsPaneRecordings).setVisibility(View.GONE);

        } else {
            buttonsPane.findViewById(R.id.buttonsPaneStartOver).setVisibility(View.GONE);
            buttonsPane.findViewById(R.id.buttonsPaneFavorites).setVisibility(View.GONE);
        }

        // Se o teclado do controle parental existir, mostra-o e esconde a opção "Canais".
        if(parentalControlNumericPad != null) {
            showParentalPasswordNumericPad();
            buttonsPane.findViewById(R.id.buttonsPaneChannelsContainer).setVisibility(View.GONE);
        }
        else
            buttonsPane.findViewById(R.id.buttonsPaneChannelsContainer).setVisibility(View.VISIBLE);

        buttonsPane.startAnimation(animationSlideInBottom);
        buttonsPane.setVisibility(View.VISIBLE);

        // Focus always starts on Back when the pane opens.
        buttonsPane.findViewById(R.id.buttonsPaneBack).requestFocus();
    }

    /**
     * Does nothing if the pane is already hidden. In full screen with nothing playing, the channel
     * pager comes back.
     */
    public void hideButtonsPane() {

        if(buttonsPane.getVisibility() == View.VISIBLE) {
            hideParentalPasswordNumericPad();
            buttonsPane.startAnimation(animationSlideOutBottom);
            buttonsPane.setVisibility(View.GONE);
            if(isFullScreen && !this.getMediaPlayer().isPlaying())
                showChannelPagerContainer(true);
            else
                playerBack.getVisibility();
        }
    }


    /**
     * Overlay and focus to bring back when the EPG closes. Both are cleared on every close so a
     * stale view is never restored.
     */
    private View focusedBeforeEPGContainer;
    private View visibleBeforeEPGContainer;

    private void showEPGContainer() {

        // Limpar a tela toda, guardando o que estava visível e focado para
        // depois ser restabelecido.
        if(fragmentEpgContainer.getVisibility() != View.VISIBLE) {

            // Only the buttons pane is recorded as the overlay to restore.
            if(buttonsPane.getVisibility() == View.VISIBLE) {
                focusedBeforeEPGContainer = fragmentVideoRoot.findFocus();
                visibleBeforeEPGContainer = buttonsPane;
            }
            // Parental control is hidden under the EPG and shown again on close only in full
            // screen.
            if(parentalControlContainer != null) {
                parentalControlContainer.startAnimation(this.animationFadeOut);
                parentalControlContainer.setVisibility(View.GONE);
            }
            if(visibleBeforeEPGContainer != null && visibleBeforeEPGContainer.getVisibility() == View.VISIBLE) {
                visibleBeforeEPGContainer.startAnimation(this.animationFadeOut);
                visibleBeforeEPGContainer.setVisibility(View.GONE);
            }

            hideChannelDisplay(false);
            hideSynopsis(false);
            hideReminder();
            hideChannelPagerContainer(true, true);
            hideMenu();

            // The EPG fragment may not be attached yet. The category is reset to all channels
            // before jumping to the current channel.
            FragmentEpg fragmentEpg = (FragmentEpg) getChildFragmentManager().findFragmentById(R.id.fragmentEpgContainer);
            if(fragmentEpg != null) {
                fragmentEpg.goToCategory("ALL_CHANNELS");
                fragmentEpg.goToChannel(getMediaPlayer().getCurrentChannel());
            }

            fragmentEpgContainer.startAnimation(animationSlideInBottom);
            fragmentEpgContainer.setVisibility(View.VISIBLE);
        }
    }
    
    public void hideEPGContainer(boolean restoreFocus) {
        
        if(fragmentEpgContainer.getVisibility() == View.VISIBLE) {
            
            FragmentEpg fragmentEpg = (FragmentEpg) getChildFragmentManager().findFragmentById(R.id.fragmentEpgContainer);
            if(fragmentEpg != null)
                fragmentEpg.hideEpgChannelCategory();

            // Closing the EPG while playing radio or fully stopped calls the player's goBack.
            if(getMediaPlayer().isPlayingRadio() || getMediaPlayer().isFullStopped())
                getMediaPlayer().goBack();

            fragmentEpgContainer.startAnimation(animationSlideOutBottom);
            fragmentEpgContainer.setVisibility(View.GONE);

            // Restoring happens only in full screen. Without restoreFocus, or with nothing saved,
            // the channel pager returns if nothing is playing.
            if(isFullScreen) {
                if (restoreFocus && visibleBeforeEPGContainer != null) {
                    visibleBeforeEPGContainer.startAnimation(animationFadeIn);
                    visibleBeforeEPGContainer.setVisibility(View.VISIBLE);
                    if (focusedBeforeEPGContainer != null)
                        focusedBeforeEPGContainer.requestFocus();
                } else if(!this.getMediaPlayer().isPlaying())
                    showChannelPagerContainer(true);

                if(parentalControlContainer != null) {
                    parentalControlContainer.startAnimation(animationFadeIn);
                    parentalControlContainer.setVisibility(View.VISIBLE);
                }
            }

            visibleBeforeEPGContainer = null;
            focusedBeforeEPGContainer = null;
        }
    }
    
    /**
     * While the channel pager is visible, info is for the channel browsed in the pager, not the
     * playing one. Recordings load their own synopsis. Other media types, or no media with the
     * pager hidden, load nothing.
     */
    private void showInfo() {
        
        Media media = getMediaPlayer().getCurrentMedia();

        if(media == null || media instanceof Channel) {
            if (channelPagerContainer != null && channelPagerContainer.getVisibility() == View.VISIBLE)
                media = channelPagerAdapter.getChannel(channelCurrentPage);
        }
        if(media != null) {
            if(media instanceof Channel)
                synopsisLoader.loadSynopsis(((Channel) media).getCurrentProgram());
            else if(media instanceof Recording)
                synopsisLoader.loadSynopsis((Recording) media);
        }
    }

    @Override
    public void showSynopsis(Synopsis synopsis) {
        Log.i("FragmentVideo", "showSynopsis");
        // Loader callback. It is ignored once the fragment is detached, since it uses the activity
        // and resources.
        if(!isDetached()) {

            boolean hasPermission = getMainActivity().getParentalControl().hasPermission(synopsis.getProgram());

            // True only when the pager was browsing a channel other than the one playing.
            wasShowingChannelPager = false;

            if(channelPagerContainer.getVisibility() == View.VISIBLE) {
                Channel c = channelPagerAdapter.getChannel(channelCurrentPage);
                if (c != null && !c.equals(getMediaPlayer().getCurrentMedia()))
                    wasShowingChannelPager = true;
            }

            if (parentalControlContainer != null && parentalControlContainer.getVisibility() == View.VISIBLE) {
                parentalControlContainer.startAnimation(animationFadeOut);
                parentalControlContainer.setVisibility(View.GONE);
            }

            hideChannelDisplay(false);
            hideChannelPagerContainer(true, true);

            // Prior focus and container are saved only when the synopsis is not already showing.
            // Otherwise a second call would save the synopsis itself as the thing to restore.
            if(synopsisContainer == null || synopsisContainer.getVisibility() != View.VISIBLE) {

                lastFocusedView = fragmentVideoRoot.findFocus();

                // Only one container is remembered and hidden, in this priority: recording list,
                // EPG, buttons pane.
                if (recordingListContainer != null && recordingListContainer.getVisibility() == View.VISIBLE)
                    beforeSynopsis = recordingListContainer;
                else if (fragmentEpgContainer.getVisibility() == View.VISIBLE)
                    beforeSynopsis = fragmentEpgContainer;
                else if(buttonsPane.getVisibility() == View.VISIBLE)
                    beforeSynopsis = buttonsPane;
                else
                    beforeSynopsis = null;

                if (beforeSynopsis != null && beforeSynopsis.getVisibility() == View.VISIBLE) {
                    beforeSynopsis.startAnimation(animationFadeOut);
                    beforeSynopsis.setVisibility(View.GONE);
                }
            }

            boolean needAutoFocus = false;
            // The synopsis view is inflated once and stays in the root afterwards. Only that first
            // time does Play take focus automatically.
            if(synopsisContainer == null) {
                needAutoFocus = true;
                synopsisContainer = (ViewGroup) getLayoutInflater().inflate(R.layout.container_synopsis, fragmentVideoRoot, false);
                // Swipes map to the opposite remote direction: a right swipe acts as the left key,
                // an up swipe as the down key.
                synopsisContainer.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
                    @Override
                    public boolean onSwipeRight() {
                        return remoteControlLeft();
                    }

                    @Override
                    public boolean onSwipeLeft() {
                        return remoteControlRight();
                    }

                    @Override
                    public boolean onSwipeUp() {
                        return remoteControlDown();
                    }

                    @Override
                    public boolean onSwipeDown() {
                        return remoteControlUp();
                    }
                });

                // Added hidden so the slide-in further down runs when it is first shown.
                synopsisContainer.setVisibility(View.GONE);
                synopsisContainer.findViewById(R.id.windowClose).setOnClickListener(fecharTV -> hideSynopsis(true));
                synopsisContainer.findViewById(R.id.synopsisDirectionalControl).setOnClickListener(v -> v.setSelected(!v.isSelected()));

                fragmentVideoRoot.addView(synopsisContainer);

                // The action depends on the button's tag string: "play", "insert" or "delete". The
                // synopsis is read from the container tag at click time, so it is always the most
                // recently shown one.
                synopsisContainer.findViewById(R.id.synopsisPlay).setOnClickListener(playButton -> {

                    if(synopsisContainer != null) {

                        if("play".equals(synopsisContainer.findViewById(R.id.synopsisPlay).getTag())) {
                            getMediaPlayer().play(((Synopsis) synopsisContainer.getTag()).getMedia());

                            hideSynopsis(false);
                            hideRecordingList(false);

                        } else if("insert".equals(synopsisContainer.findViewById(R.id.synopsisPlay).getTag())) {
                            reminderLoader.insertReminder((Synopsis) synopsisContainer.getTag());
                        } else if("delete".equals(synopsisContainer.findViewById(R.id.synopsisPlay).getTag())) {
                            reminderLoader.deleteReminder((Synopsis) synopsisContainer.getTag());
                        }
                    }
                });

                TextView headerClock = synopsisContainer.findViewById(R.id.synopsisHeaderClock);
                headerClock.setText(currentTime);

                // Shared clock list; access goes through its lock. This runs only on inflation, so
                // the synopsis clock is added once.
                synchronized (headerClocks) {
                    headerClocks.add(synopsisContainer.findViewById(R.id.synopsisHeaderClock));
                }
            }

            // Holds the synopsis the Play button acts on. It is replaced on every call, including
            // when the container is reused.
            synopsisContainer.setTag(synopsis);

            TextView headerTitle = synopsisContainer.findViewById(R.id.headerTitle);
            TextView programType = synopsisContainer.findViewById(R.id.programType);
            ImageView channelLogo = synopsisContainer.findViewById(R.id.channelLogo);

            ProgressBar synopsisProgressBar = synopsisContainer.findViewById(R.id.synopsisProgressBar);
            ImageView synopsisIcon = synopsisContainer.findViewById(R.id.synopsisIcon);
            ImageView synopsisChannelIcon = synopsisContainer.findViewById(R.id.synopsisChannelIcon);
            TextView synopsisTitle = synopsisContainer.findViewById(R.id.title);
            TextView synopsisDate = synopsisContainer.findViewById(R.id.date);
            TextView synopsisTime = synopsisContainer.findViewById(R.id.time);
            TextView synopsisCategory = synopsisContainer.findViewById(R.id.category);
            TextView synopsisContent = synopsisContainer.findViewById(R.id.synopsis);
            TextView synopsisActors_Label = synopsisContainer.findViewById(R.id.label_actors);
            TextView synopsisActors = synopsisContainer.findViewById(R.id.actors);
            TextView synopsisDirector_Label = synopsisContainer.findViewById(R.id.label_director);
            TextView synopsisDirector = synopsisContainer.findViewById(R.id.director);
            TextView synopsisCountry = synopsisContainer.findViewById(R.id.country);
            TextView synopsisYear = synopsisContainer.findViewById(R.id.year);
            ImageView synopsisAge = synopsisContainer.findViewById(R.id.age);

            headerTitle.setText(String.format("%s %s", synopsis.getChannel().getNumber(), synopsis.getChannel().getName()));

            // Label priority: recording, then live (already started), then next (starts with the
            // channel's next program), then later today, tomorrow, or soon. Example: at 20:00 on
            // day D, a program starting D+1 10:00 is past today's 23:59:59.999 but before
            // tomorrow's, so it shows "tomorrow". One starting D+2 00:30 shows "soon".
            if(synopsis.isRecording())
                programType.setText(R.string.recording);
            else if(synopsis.hasStarted())
                programType.setText(R.string.live);
            else {
                Program nextProgram = synopsis.getChannel().getNextProgram();
                if(nextProgram != null && nextProgram.getStart() == synopsis.getStart())
                    programType.setText(R.string.next);
                else {
                    Calendar synopsisStart = Calendar.getInstance();
                    synopsisStart.setTimeInMillis(synopsis.getStart());

                    Calendar calendarEndOfToday = Calendar.getInstance();
                    calendarEndOfToday.set(Calendar.HOUR_OF_DAY, 23);
                    calendarEndOfToday.set(Calendar.MINUTE, 59);
                    calendarEndOfToday.set(Calendar.SECOND, 59);
                    calendarEndOfToday.set(Calendar.MILLISECOND, 999);

                    if(calendarEndOfToday.getTimeInMillis() > synopsisStart.getTimeInMillis()) {
                        programType.setText(R.string.later_on);
                    }
                    else {
                        Calendar calendarEndOfTomorrow = Calendar.getInstance();
                        calendarEndOfTomorrow.set(Calendar.HOUR_OF_DAY, 23);
                        calendarEndOfTomorrow.set(Calendar.MINUTE, 59);
                        calendarEndOfTomorrow.set(Calendar.SECOND, 59);
                        calendarEndOfTomorrow.set(Calendar.MILLISECOND, 999);
                        // The day is added after the time fields are set. Calendar carries the
                        // addition over month and year ends.
                        calendarEndOfTomorrow.add(Calendar.DAY_OF_MONTH, 1);

                        if(calendarEndOfTomorrow.getTimeInMillis() > synopsisStart.getTimeInMillis())
                            programType.setText(R.string.tomorrow);
                        else
                            programType.setText(R.string.soon);
                    }
                }
            }

            synopsisProgressBar.setProgress(synopsis.getProgram().getProgress());

            String channelLogoUrl = synopsis.getChannel().getIconUrl();
            if(channelLogoUrl != null)
                Glide.with(FragmentVideo.this.getContext()).load(channelLogoUrl).into(channelLogo);
            else
                channelLogo.setImageBitmap(BitmapFactory.decodeResource(FragmentVideo.this.getResources(), R.drawable.icon_channel));

            synopsisChannelIcon.setVisibility(View.VISIBLE);
            if(channelLogoUrl != null)
                Glide.with(FragmentVideo.this.getContext()).load(channelLogoUrl).into(synopsisChannelIcon);
            else
                synopsisChannelIcon.setImageBitmap(BitmapFactory.decodeResource(FragmentVideo.this.getResources(), R.drawable.icon_channel));

            // Cleared so the previous synopsis's image does not linger while loading or when the
            // program is restricted.
            synopsisIcon.setImageBitmap(null);
            // The program image needs parental permission. The channel icon stays as a fallback
            // and is hidden only after the image loads. Returning false lets Glide still place the
            // drawable.
            if(hasPermission && synopsis.getIcon() != null) {
                Glide.with(requireActivity())
                        .load(synopsis.getIcon())
                        .addListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                synopsisChannelIcon.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(synopsisIcon);
            }

            String dateString = Formatter.completeDateFormat.format(synopsis.getStart());
            // Only the first character is upper-cased; the rest of the formatted date is kept.
            dateString = dateString.substring(0,1).toUpperCase() + dateString.substring(1);
            if(hasPermission){
                synopsisTitle.setText(synopsis.getTitle());
                synopsisContent.setText(synopsis.getDescription());
            }else{
                // A restricted program hides only the title and description. Date, time, rating
                // and details still show.
                synopsisTitle.setText(R.string.program_restricted);
                synopsisContent.setText(R.string.program_restricted);
            }
            synopsisDate.setText(dateString);
            synopsisTime.setText(String.format("%s - %s.", Formatter.timeFormat.format(synopsis.getStart()), Formatter.timeFormat.format(synopsis.getEnd())));
            // The rating icon is found by name: "icon_rating_" plus the lower-cased rating. A name
            // with no drawable gives id 0.
            synopsisAge.setImageResource(getResources().getIdentifier("icon_rating_" + synopsis.getRating().toLowerCase(), "drawable", requireContext().getPackageName()));
            synopsisCategory.setVisibility(synopsis.getCategory() != null && synopsis.getCategory().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisCategory.setText(synopsis.getCategory());
            synopsisYear.setText(synopsis.getProductionYear());
            synopsisYear.setVisibility(synopsis.getCategory() != null && synopsis.getCategory().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisCountry.setText(synopsis.getCountry());
            synopsisCountry.setVisibility(synopsis.getCategory() != null && synopsis.getCategory().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisActors_Label.setVisibility(synopsis.getActors() != null && synopsis.getActors().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisActors.setVisibility(synopsis.getActors() != null && synopsis.getActors().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisActors.setText(synopsis.getActors());
            synopsisDirector_Label.setVisibility(synopsis.getDirectors() != null && synopsis.getDirectors().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisDirector.setVisibility(synopsis.getDirectors() != null && synopsis.getDirectors().length() > 0 ? View.VISIBLE : View.GONE);
            synopsisDirector.setText(synopsis.getDirectors());

            updateSynopsisButton(synopsis);

            // The animation runs only when the container is not already visible, so refreshing an
            // open synopsis does not replay it. bringToFront lifts it above views added later.
            if(synopsisContainer.getVisibility() != View.VISIBLE) {
                synopsisContainer.startAnimation(animationSlideInBottom);
                synopsisContainer.setVisibility(View.VISIBLE);
                synopsisContainer.bringToFront();
            }

            // Set only on first inflation. A reused container keeps whatever focus it had.
            if(needAutoFocus) {
                synopsisContainer.findViewById(R.id.synopsisPlay).requestFocus();
            }
        }
    }

}
