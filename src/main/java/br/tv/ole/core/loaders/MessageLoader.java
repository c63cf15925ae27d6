/*
 * Keeps a local copy of the user's messages in step with a server-side log of message events.
 * update starts a thread that, when the given log id is past the last one stored, fetches the log
 * records after it. It applies them to the database in one transaction: a DELIVERED record fetches
 * and inserts the message, READ stores the read time and DELETED removes the row. It then rebuilds
 * the list from the DAO, counts unread messages and calls onMessagesUpdated. setRead reports a
 * read to the server and applies the records in its reply the same way. The last applied log id is
 * kept through ParameterLoader under the "MessageLoader" category.
 */
package br.tv.ole.core.loaders;

import android.util.Log;

import br.tv.ole.core.MainActivityAbstract;
import br.tv.ole.core.config.Config;
import br.tv.ole.core.persistence.entities.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageLoader {

    public static final String SHARED_PREFERENCES_ID = "MessageLoader";

    private final MainActivityAbstract mainActivity;
    private final ParameterLoader parameterLoader;
    /**
     * Replaced as a whole by reload, never changed in place, so a list already handed out by
     * getMessageList stays as it was.
     */
    private List<Message> messages = new ArrayList<>();
    /**
     * False until the first reload, which makes the first update read the database even when the
     * server has nothing new.
     */
    private boolean loaded = false;
    /**
     * Number of messages whose read value was 0 at the last reload.
     */
    private int newMessages;

    /**
     * Read fresh on each call, so it reflects ids that loadResponse saves while a batch runs.
     */
    private int getMessageLogId() {
        return parameterLoader.getValueAsInt(SHARED_PREFERENCES_ID, "messageLogId");
    }

    public MessageLoader(MainActivityAbstract mainActivity) {
        this.mainActivity = mainActivity;
        // The activity must already hold its ParameterLoader when this loader is built.
        parameterLoader = mainActivity.getParameterLoader();
    }

    public List<Message> getMessageList() {
        return messages;
    }

    public int getNewMessages() {
        return newMessages;
    }

    /**
     * The id is compared with the stored one before any request is made. With 40 stored,
     * update(42) asks the server for records after 40. update(40) makes no request and only
     * reloads if nothing was loaded yet.
     */
    public void update(int messageLogId) {
        new Thread(() -> loadMessagesFromServer(messageLogId)).start();
    }

    public void setRead(Message message) {
        new Thread(() -> setReadExecutor(message)).start();
    }

    /**
     * Synchronized like loadMessagesFromServer, so a read report and a log batch never apply
     * records at the same time. The reply is read as a log batch, and the list is rebuilt only if
     * a record went through.
     */
    private synchronized void setReadExecutor(Message message) {
        Log.d("MessageLoader", "setRead()");
        if (loadResponse(
                mainActivity.getWebServiceExecutor()
                        .getWebService(Config.getWebServiceMessageSetRead())
                        .addData("messageId", message.getId())
                        .getResponse()))
            reload();
    }

    private synchronized void loadMessagesFromServer(int messageLogId) {
        Log.d("MessageLoader", "loadMessagesFromServer()");
        boolean newDatabaseContent = false;
        // An id equal to or below the stored one means nothing new is on the server.
        if (messageLogId > getMessageLogId())
            newDatabaseContent = loadResponse(
                    mainActivity.getWebServiceExecutor()
                            .getWebService(Config.getWebServiceMessageGetLog())
                            .addData("lastMessageLogId", getMessageLogId())
                            .getResponse());
        // The database is read on the first call even without a server request, for example when
        // the log id is not newer.
        if (newDatabaseContent || !loaded)
            reload();
    }

    /**
     * Runs on the worker thread that called it, so onMessagesUpdated is called from that thread
     * and not from the main thread.
     */
    private void reload() {
        List<Message> list = mainActivity.getDatabaseHelper().getMessageDAO().getList();
        int newMessageCount = 0;
        // New messages are inserted with read 0, and a READ record stores its occurrence there, so
        // any nonzero value counts as read.
        for (Message message : list)
            if (message.getRead() == 0)
                newMessageCount++;
        this.messages = list;
        this.newMessages = newMessageCount;
        loaded = true;
        mainActivity.onMessagesUpdated();
    }

    private boolean loadResponse(JSONObject response) {
        // An AtomicBoolean is used because the transaction lambda cannot assign a local variable.
        // It turns true once any record gets past its id save.
        AtomicBoolean newDatabaseContent = new AtomicBoolean(false);
        // Every record of the reply, including the extra message request for each DELIVERED
        // record, runs inside this one database transaction.
        mainActivity.getDatabaseHelper().runInTransaction(() -> {
            try {
                // A null reply or any status other than "success" applies nothing, so the method
                // returns false.
                if (response != null && "success".equals(response.getString("status"))) {
                    JSONArray records = response.getJSONArray("records");
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        // This is read outside the inner try, so a record with no logId throws to
                        // the outer catch and ends the batch; records before it keep their saved
                        // ids.
                        int logId = record.getInt("logId");
                        try {
                            String messageId = record.getString("messageId");
                            String action = record.getString("action");
                            long occurrence = record.getLong("occurrence");
                            Message message;
                            switch (action) {
                                case "DELIVERED":
                                    JSONObject messageResponse = mainActivity.getWebServiceExecutor()
                                            .getWebService(Config.getWebServiceMessageGetMessage())
                                            .addData("messageId", messageId)
                                            .getResponse();
                                    // A fetched message is stored unread (read 0), with the log
                                    // occurrence as its time.
                                    if (messageResponse != null && "success".equals(messageResponse.getString("status"))) {
                                        JSONObject messageData = messageResponse.getJSONObject("record");
                                        message = new Message(messageData.getString("id"), messageData.getString("title"), messageData.getString("content"), occurrence, 0);
                                        mainActivity.getDatabaseHelper().getMessageDAO().insert(message);
                                    } else
                                        return;
                                    break;
                                case "READ":
                                    // A READ or DELETED record for a message not held locally
                                    // changes nothing, but its id is still saved below.
                                    message = mainActivity.getDatabaseHelper().getMessageDAO().get(messageId);
                                    if (message != null) {
                                        message.setRead(occurrence);
                                        mainActivity.getDatabaseHelper().getMessageDAO().update(message);
                                    }
                                    break;
                                case "DELETED":
                                    message = mainActivity.getDatabaseHelper().getMessageDAO().get(messageId);
                                    if (message != null)
                                        mainActivity.getDatabaseHelper().getMessageDAO().delete(message);
                                    break;
                            }
                        } catch (JSONException err) {
                            // A malformed record is skipped: the id below still passes it.
                            err.printStackTrace();
                        }
                        // Saved after every record, whatever its action, so the next request
                        // resumes after it. A DELIVERED record whose message fetch failed ends the
                        // batch before this, so the next request asks for it again.
                        parameterLoader.setValue(SHARED_PREFERENCES_ID, "messageLogId", logId);
                        newDatabaseContent.set(true);
                    }
                }
            } catch (JSONException err) {
                err.printStackTrace();
            }
        });
        // Example: a reply with three records, where the second is a DELIVERED whose fetch fails,
        // saves the first id and returns true.
        return newDatabaseContent.get();
    }
}
