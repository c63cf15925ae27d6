/*
 * Fetches the detailed description of a program and hands it to the video screen. For real
 * programs it asks the web service for the synopsis of the given program, the one before or after
 * it, or a recording. It identifies the program by channel id and start time. From the reply it
 * builds a Program or Recording plus a Synopsis and posts showSynopsis to the handler. For
 * placeholder programs, where isFake is true, it builds a bare Synopsis on a new thread from the
 * program or its neighbour. Posted callbacks do nothing once unload has cleared the screen.
 */
package br.tv.ole.core.loaders;

import android.os.Handler;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.config.Config;
import br.tv.ole.core.entities.Program;
import br.tv.ole.core.entities.Recording;
import br.tv.ole.core.entities.Synopsis;

import org.json.JSONException;
import org.json.JSONObject;

public class SynopsisLoader {

    private final Handler handler = new Handler();
    /**
     * Cleared by unload. Every posted callback checks it before use.
     */
    private FragmentVideoAbstract fragmentVideo;

    public SynopsisLoader(FragmentVideoAbstract fragmentVideo) {
        this.fragmentVideo = fragmentVideo;
    }

    public void unload() {
        fragmentVideo = null;
    }

    /**
     * A null program is ignored. A Recording asks for target "recording", and any other program
     * sends a null target for the program itself.
     */
    public void loadSynopsis(Program program) {
        if (program != null) {
            if (program instanceof Recording)
                loadSynopsis(program, "recording");
            else
                loadSynopsis(program, null);
        }
    }

    public void loadPreviousSynopsis(Program program) {
        loadSynopsis(program, "previous");
    }

    /**
     * The program must not be null, since isFake is called on it directly.
     */
    public void loadNextSynopsis(Program program) {
        loadSynopsis(program, "next");
    }

    private void loadSynopsis(Program info, String target) {
        if (!info.isFake()) {
            fragmentVideo.getMainActivity().getWebServiceExecutor()
                    .getWebService(Config.getWebServiceChannelGetSynopsis())
                    .addData("channelId", info.getChannel().getId())
                    .addData("start", info.getStart())
                    .addData("target", target)
                    .execute((service, response) -> onSynopsisResponse(info, response));
        } else {
            // The neighbour comes from getNextProgram or getPreviousProgram. Any other target uses
            // the program itself, and a missing neighbour shows nothing.
            new Thread(() -> {
                Program program;
                if ("next".equals(target))
                    program = info.getNextProgram();
                else if ("previous".equals(target))
                    program = info.getPreviousProgram();
                else
                    program = info;

                if (program != null) {
                    // The local synopsis has a star rating of 0 and empty strings for every detail
                    // the server would supply.
                    Synopsis synopsis = new Synopsis(program, program.getStart(), program.getEnd(), 0, program.getTitle(), "", "", program.getRating(), "", "", "", "", "", "", "");
                    handler.post(() -> {
                        if (fragmentVideo != null)
                            fragmentVideo.showSynopsis(synopsis);
                    });
                }
            }).start();
        }
    }

    private void onSynopsisResponse(Program info, JSONObject response) {
        // optString gives an empty string when status is missing, so a bad reply is ignored
        // without an exception.
        if (response != null && "success".equals(response.optString("status"))) {
            try {
                JSONObject record = response.getJSONObject("record");
                Program program;
                // A Recording is built only when the reply has a recordingId and its end time has
                // passed. A program still on air with a recordingId becomes a plain Program.
                if (!record.isNull("recordingId") && record.getLong("end") < System.currentTimeMillis())
                    program = new Recording(info.getChannel(), record.getString("recordingId"), record.getLong("start"), record.getLong("end"), record.getString("title"), record.getString("titleComplement"), record.getString("rating"), record.getString("iconUrl"));
                else
                    program = new Program(info.getChannel(), record.getLong("start"), record.getLong("end"), record.getString("title"), record.getString("titleComplement"), record.getString("rating"));
                Synopsis synopsis = new Synopsis(program, record.getLong("start"), record.getLong("end"), (float) record.getDouble("starRating"), record.getString("title"), record.getString("titleComplement"), record.getString("originalTitle"), record.getString("rating"), record.getString("category"), record.getString("description"), record.getString("country"), record.getString("productionYear"), record.getString("director"), record.getString("actors"), record.getString("iconUrl"));
                handler.post(() -> {
                    if (fragmentVideo != null)
                        fragmentVideo.showSynopsis(synopsis);
                });
            } catch (JSONException err) {
                // Any missing field drops the whole reply, so nothing is shown.
                err.printStackTrace();
            }
        }
    }

}
