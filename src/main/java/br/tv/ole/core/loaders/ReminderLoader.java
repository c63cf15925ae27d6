/*
 * Schedules reminders for channel programs and tells the video screen when each one's start time
 * arrives. Reminders are stored through ReminderDAO, with an in-memory copy in reminders, mapping
 * channel id to start times, for hasReminder checks. One ReminderThread loads that copy, then
 * repeatedly takes the DAO's first reminder and waits on the reminderThread reference until its
 * start. When the time comes it deletes the reminder and posts notifyReminder to the handler.
 * Insert and delete each run on a new thread under the same monitor and notify it, so the waiting
 * thread looks again. Locks are always taken in the order reminderThread, then reminders.
 */
package br.tv.ole.core.loaders;

import android.os.Handler;
import android.util.SparseArray;

import br.tv.ole.core.FragmentVideoAbstract;
import br.tv.ole.core.entities.Synopsis;
import br.tv.ole.core.persistence.entities.Reminder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ReminderLoader {

    /**
     * The thread starts itself from its constructor. It runs until the loader's reference no
     * longer points to it, which is checked after every wake-up.
     */
    private static class ReminderThread extends Thread {

        private final ReminderLoader reminderLoader;

        private ReminderThread(ReminderLoader reminderLoader) {
            this.reminderLoader = reminderLoader;
            start();
        }

        @Override
        public void run() {
            // The whole loop holds the monitor. Each wait releases it, so inserts, deletes and
            // stop can get in, and takes it back before the loop goes on.
            synchronized (reminderLoader.reminderThread) {
                load();
                // stop sets the reference to null and notifies, so the loop ends. If start has
                // meanwhile set a new thread, this one sees a different value and ends too.
                while (reminderLoader.reminderThread.get() == this) {
                    Reminder reminder = reminderLoader.fragmentVideo.getMainActivity().getDatabaseHelper().getReminderDAO().getFirst();
                    if (reminder != null) {
                        // Example: a start of 10:00:00 checked at 09:59:30 gives a delay of 30000
                        // ms. A notify from an insert ends the wait early, and the loop reads the
                        // first reminder again.
                        long delay = reminder.getStart() - System.currentTimeMillis();
                        if (delay > 0) {
                            try {
                                // An interrupt or early wake-up just loops back and works the
                                // delay out again.
                                reminderLoader.reminderThread.wait(delay);
                            } catch (InterruptedException err) {
                                err.printStackTrace();
                            }
                        } else {
                            // A delay of zero or less, which includes reminders that passed while
                            // nothing was running, fires at once. The row is deleted first so the
                            // next getFirst moves on instead of firing it again.
                            reminderLoader.deleteReminder(reminder);
                            // fragmentVideo is checked again on the handler's thread, because
                            // unload may clear it before the post runs.
                            reminderLoader.handler.post(() -> {
                                if (reminderLoader.fragmentVideo != null)
                                    reminderLoader.fragmentVideo.notifyReminder(reminder);
                            });
                        }
                    } else {
                        try {
                            // With no reminders stored, the thread waits with no timeout until an
                            // insert or stop notifies it.
                            reminderLoader.reminderThread.wait();
                        } catch (InterruptedException err) {
                            err.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Rebuilds the whole cache from the database. Taking the reminderThread monitor again is
         * allowed because Java monitors are reentrant.
         */
        private void load() {
            synchronized (reminderLoader.reminderThread) {
                synchronized (reminderLoader.reminders) {
                    reminderLoader.reminders.clear();
                    for (Reminder reminder : reminderLoader.fragmentVideo.getMainActivity().getDatabaseHelper().getReminderDAO().getList()) {
                        List<Long> reminderChannel = reminderLoader.reminders.get(reminder.getChannelId());
                        if (reminderChannel == null) {
                            reminderChannel = new ArrayList<>();
                            reminderLoader.reminders.put(reminder.getChannelId(), reminderChannel);
                        }
                        reminderChannel.add(reminder.getStart());
                    }
                }
            }
        }

    }

    /**
     * Bound to the looper of the thread that builds the loader, so every UI post runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Maps channel id to reminder start times. The insert check keeps each start at most once per
     * channel.
     */
    private final SparseArray<List<Long>> reminders = new SparseArray<>();
    private final AtomicReference<ReminderThread> reminderThread = new AtomicReference<>();
    /**
     * Set to null by unload, so each use after a thread switch checks it first.
     */
    private FragmentVideoAbstract fragmentVideo;

    public ReminderLoader(FragmentVideoAbstract fragmentVideo) {
        this.fragmentVideo = fragmentVideo;
    }

    /**
     * Stops the thread before the screen is let go, under the lock that the insert and delete
     * threads take, so none of them reads the screen once it is gone.
     */
    public void unload() {
        synchronized (reminderThread) {
            stop();
            fragmentVideo = null;
        }
    }

    /**
     * Does nothing if a thread is already running.
     */
    public void start() {
        synchronized (reminderThread) {
            if (reminderThread.get() == null) {
                reminderThread.set(new ReminderThread(this));
            }
        }
    }

    public void stop() {
        synchronized (reminderThread) {
            if (reminderThread.get() != null) {
                reminderThread.set(null);
                reminderThread.notify();
            }
        }
    }

    public void insertReminder(Synopsis synopsis) {
        new Thread(() -> reminderInserter(synopsis)).start();
    }

    /**
     * A reminder whose channel and start are already cached does nothing: no row, no button update
     * and no notify. A new one is cached and stored, and then the notify wakes the scheduler.
     */
    private void reminderInserter(Synopsis synopsis) {
        synchronized (reminderThread) {
            if (fragmentVideo == null)
                return;
            synchronized (reminders) {
                List<Long> reminderList = reminders.get(synopsis.getChannel().getId());
                if (reminderList == null || !reminderList.contains(synopsis.getStart())) {
                    if (reminderList == null) {
                        reminderList = new ArrayList<>();
                        reminders.put(synopsis.getChannel().getId(), reminderList);
                    }

                    reminderList.add(synopsis.getStart());
                    Reminder reminder = new Reminder();
                    reminder.setChannelId(synopsis.getChannel().getId());
                    reminder.setStart(synopsis.getStart());
                    fragmentVideo.getMainActivity().getDatabaseHelper().getReminderDAO().insert(reminder);
                    handler.post(() -> {
                        if (fragmentVideo != null)
                            fragmentVideo.updateSynopsisButton(synopsis);
                    });
                    reminderThread.notify();
                }
            }
        }
    }

    public void deleteReminder(Synopsis synopsis) {
        new Thread(() -> reminderRemover(synopsis)).start();
    }

    /**
     * The delete uses a Reminder rebuilt from channel id and start, because the cache holds only
     * those two values.
     */
    private void reminderRemover(Synopsis synopsis) {
        synchronized (reminderThread) {
            if (fragmentVideo == null)
                return;
            synchronized (reminders) {
                if (reminders.get(synopsis.getChannel().getId()) != null && reminders.get(synopsis.getChannel().getId()).contains(synopsis.getStart())) {
                    Reminder reminder = new Reminder();
                    reminder.setChannelId(synopsis.getChannel().getId());
                    reminder.setStart(synopsis.getStart());
                    deleteReminder(reminder);
                    handler.post(() -> {
                        if (fragmentVideo != null)
                            fragmentVideo.updateSynopsisButton(synopsis);
                    });
                }
            }
        }
    }

    private void deleteReminder(Reminder reminder) {
        synchronized (reminderThread) {
            synchronized (reminders) {
                List<Long> reminderList = reminders.get(reminder.getChannelId());
                if (reminderList != null)
                    reminderList.remove(reminder.getStart());
                fragmentVideo.getMainActivity().getDatabaseHelper().getReminderDAO().delete(reminder);
            }
        }
    }

    /**
     * Both locks are held even for this read, so it never sees an insert or delete half done.
     */
    public boolean hasReminder(Synopsis synopsis) {
        synchronized (reminderThread) {
            synchronized (reminders) {
                return reminders.get(synopsis.getChannel().getId()) != null && reminders.get(synopsis.getChannel().getId()).contains(synopsis.getStart());
            }
        }
    }

}
