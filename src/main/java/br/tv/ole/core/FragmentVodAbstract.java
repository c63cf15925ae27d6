/*
 * Base class for the video-on-demand fragment. It registers itself with the host
 * MainActivityAbstract on attach and clears that registration when its view is destroyed, so
 * getFragmentVod returns null while there is no VOD view. Subclasses supply key handling and
 * moving the video container in and out.
 */
package br.tv.ole.core;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import br.tv.ole.core.loaders.ParameterLoader;

public abstract class FragmentVodAbstract extends Fragment {
    private MainActivityAbstract mainActivity;
    private ParameterLoader parameterLoader;

    public MainActivityAbstract getMainActivity() {
        return mainActivity;
    }

    public abstract void updateUiOptions(final String pin,final boolean parentalControl, final boolean ratingFilter);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mainActivity = (MainActivityAbstract) getActivity();
        if (mainActivity != null) {

            parameterLoader = mainActivity.getParameterLoader();
            mainActivity.setFragmentVod(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mainActivity != null){
            // Clears the registration made in onAttach, so the activity stops handing work to this
            // fragment once its view is gone.
            mainActivity.setFragmentVod(null);
        }
    }

    public abstract boolean dispatchKeyEvent(KeyEvent keyEvent);

    public abstract boolean isMobile();

    public abstract void addVideoContainer(FrameLayout videoContainer);

    public abstract FrameLayout removeVideoContainer();

    public abstract void playTV();

    public abstract void updateContinueWatching();
}
