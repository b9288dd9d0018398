/*
 * Turns timed text messages with mm:ss start and stop strings into MessagesTask entries measured
 * in seconds. It inserts blank-text tasks that clear the screen in gaps between messages and after
 * the last one up to the total duration. When a task runs, it posts a start message through the
 * shared ScheduledTask handler, so its listener's onStart fires on the main thread.
 */
package de.belvirel.slideshow;

import de.belvirel.model.Message;
import de.lorletec.common.utils.Empty;

import java.util.ArrayList;

public class MessagesTask extends ScheduledTask<MessagesTask> {

    public String mMessage;

    public MessagesTask(String message) {
        super();
        mMessage = message;
    }

    @Override
    public void run() {
        // Without a listener nothing is posted.
        if (mLifecycleListener != null) {
            this.sendMessageNow(MESSAGE_TASK_START, this);
        }
    }

    /**
     * Example: messages 00:05–00:10 and 00:20–00:30 with totalDuration 40 yield [5–10 text],
     * [11–19 blank], [20–30 text], [31–40 blank]. Null or empty input gives an empty list.
     */
    public static ArrayList<MessagesTask> getMessagesTasks(ArrayList<Message> messages, float totalDuration) {
        if (Empty.is(messages)) {
            return new ArrayList<>(0);
        }
        ArrayList<MessagesTask> res = new ArrayList<>();

        MessagesTask last = null;
        for (Message message : messages) {
            int start = timeToSec(message.start);

            // last stop is less then new start, add empty message to clear screen after last timerange in 1s
            if (last != null && last.mEndAt < start) {
                addTask(res, "", last.mEndAt + 1, start - 1);
            }
            last = addTask(res, message.message, start, timeToSec(message.stop));
        }

        // last stop is less then total duration, add empty message to clear screen after last timerange in 1s
        if (last != null && last.mEndAt < totalDuration) {
            // The blank tail ends at the rounded total, e.g. 39.6 becomes 40.
            addTask(res, "", last.mEndAt + 1, Math.round(totalDuration));
        }
        return res;
    }

    private static MessagesTask addTask(ArrayList<MessagesTask> res, String message, long start, int end) {
        MessagesTask task = new MessagesTask(message);
        task.mStartAt = start;
        task.mEndAt = end;
        res.add(task);

        return task;
    }

    /**
     * "1:30" gives 90. Any string without exactly one colon, such as "1:02:03", gives 0, and
     * non-numeric parts make Integer.parseInt throw NumberFormatException.
     */
    private static int timeToSec(String time) {
        String[] split = time.split(":");
        if (split.length != 2) {
            return 0;
        }
        int minutes = Integer.parseInt(split[0]);
        int seconds = Integer.parseInt(split[1]);
        return minutes * 60 + seconds;
    }
}
