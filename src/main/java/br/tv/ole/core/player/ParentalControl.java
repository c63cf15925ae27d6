/*
 * Decides whether a program, recording or media item may be shown, using two stored settings kept
 * through ParameterLoader: block adult channels (default true) and a maximum rating (default 16).
 * An in-memory unlocked flag bypasses every check. Changing either setting, changing the password,
 * lock() or a channel change not between two adult channels clears that flag. Password checks go
 * to a web service, and repeated failures hold off further checks for a minute.
 */
package br.tv.ole.core.player;

import br.tv.ole.core.MainActivityAbstract;
import br.tv.ole.core.config.Config;
import br.tv.ole.core.entities.Program;
import br.tv.ole.core.entities.Recording;
import br.tv.ole.core.loaders.ParameterLoader;
import br.tv.ole.core.persistence.entities.Channel;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParentalControl
{
    public static final String SHARED_PREFERENCES_ID = "ParentalControl";

    private static final int FAIL_BLOCK_MAX_COUNT = 3;
    /**
     * With FAIL_BLOCK_INTERVAL, failures at 0 s, 10 s and 25 s each fall within 20 s of the one
     * before, so the count reaches 3 and checks stay blocked until 85 s; a failure 30 s after the
     * last one restarts the count at 1.
     */
    private static final long FAIL_BLOCK_TIMEOUT = 60 * 1000;
    private static final long FAIL_BLOCK_INTERVAL = 20 * 1000;

    private static final int DEFAULT_MAX_UNBLOCKED = 16;
    private static final boolean DEFAULT_BLOCK_ADULT_CHANNELS = true;

    private final MainActivityAbstract mainActivity;
    private final ParameterLoader parameterLoader;
    private boolean unlocked = false;
    private long lastFail = 0;
    private long failCount = 0;
    private Channel currentChannel;

    public ParentalControl(MainActivityAbstract mainActivity)
    {
        this.mainActivity = mainActivity;
        parameterLoader = mainActivity.getParameterLoader();
    }

    public void lock()
    {
        unlocked = false;
    }

    public boolean getBlockAdultChannels()
    {
        return parameterLoader.getValueAsBoolean(SHARED_PREFERENCES_ID, "blockAdultChannels", DEFAULT_BLOCK_ADULT_CHANNELS);
    }

    public void setBlockAdultChannels(boolean blockAdultChannels)
    {
        // Writes and relocks only when the value really changes, so saving the same setting again
        // keeps an existing unlock.
        if (blockAdultChannels != getBlockAdultChannels())
        {
            parameterLoader.setValue(SHARED_PREFERENCES_ID, "blockAdultChannels", blockAdultChannels);
            unlocked = false;
        }
    }

    public int getMaxUnblocked()
    {
        return parameterLoader.getValueAsInt(SHARED_PREFERENCES_ID, "maxUnblocked", DEFAULT_MAX_UNBLOCKED);
    }

    public void setMaxUnblocked(int maxUnblocked)
    {
        if (maxUnblocked != getMaxUnblocked())
        {
            parameterLoader.setValue(SHARED_PREFERENCES_ID, "maxUnblocked", maxUnblocked);
            unlocked = false;
        }
    }

    public boolean checkPassword(String password)
    {
        // While blocked, the password is not sent and the failure count is left unchanged.
        if (isBlocked())
            return false;

        JSONObject result = mainActivity.getWebServiceExecutor()
            .getWebService(Config.getWebServiceParentalControlCheck())
            .addData("password", password)
            .getResponse();

        // A null response, a JSON error or any status other than "success" all fall through to the
        // failure accounting below.
        if (result != null)
        {
            try
            {
                if ("success".equals(result.getString("status")))
                {
                    failCount = 0;
                    lastFail = 0;
                    return true;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        if (lastFail + FAIL_BLOCK_INTERVAL > System.currentTimeMillis())
            failCount++;
        else
            failCount = 1;

        lastFail = System.currentTimeMillis();
        return false;
    }

    public int getBlockedSeconds()
    {
        if (failCount >= FAIL_BLOCK_MAX_COUNT)
            return (int)(lastFail + FAIL_BLOCK_TIMEOUT - System.currentTimeMillis()) / 1000;

        return 0;
    }

    public boolean isBlocked()
    {
        return (failCount >= FAIL_BLOCK_MAX_COUNT
            && lastFail + FAIL_BLOCK_TIMEOUT > System.currentTimeMillis());
    }

    public void unlock()
    {
        unlocked = true;
    }

    public boolean setPassword(String password)
    {
        JSONObject result = mainActivity.getWebServiceExecutor()
            .getWebService(Config.getWebServiceParentalControlUpdate())
            .addData("password", password)
            .getResponse();

        if (result != null)
        {
            try
            {
                if ("success".equals(result.getString("status")))
                {
                    unlocked = false;
                    return true;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean hasPermission(Program program)
    {
        // With blocking on, a program on an adult channel is refused whatever its rating, and a
        // rating of 18 against the default 16 is refused on any channel, unless the control is
        // unlocked.
        if (unlocked || ((!getBlockAdultChannels() || !program.getChannel().isAdult())
            && program.getIntRating() <= getMaxUnblocked()))
            return true;
        return false;
    }

    public boolean hasPermission(Recording recording)
    {
        if (unlocked || ((!getBlockAdultChannels() || !recording.getChannel().isAdult())
            && recording.getIntRating() <= getMaxUnblocked()))
            return true;
        return false;
    }

    public boolean hasPermission(Media media)
    {
        // VodTitle and VodEpisode items always pass; other media are judged by their own isAdult
        // and rating rather than a channel's.
        if (unlocked || media.isTitle()
            || ((!getBlockAdultChannels() || !media.isAdult())
                && media.getIntRating() <= getMaxUnblocked()))
            return true;
        return false;
    }

    /**
     * Only a Channel or a Recording's channel moves the tracked channel; other media, or the same
     * channel again, leave both the channel and the unlock as they are. An unlock survives only a
     * move from one adult channel to another.
     */
    public void onTVMediaChanged(Media media)
    {
        Channel channel = null;

        if (media instanceof Channel)
            channel = (Channel)media;
        else if (media instanceof Recording)
            channel = ((Recording)media).getChannel();

        if (channel != null && !channel.equals(currentChannel))
        {
            unlocked = (unlocked && currentChannel != null && currentChannel.isAdult() && channel.isAdult());
            currentChannel = channel;
        }
    }
}
