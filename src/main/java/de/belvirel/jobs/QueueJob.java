/*
 * Applies one queue change to the local queue table and posts a TYPE_QUEUE
 * ShowFragmentForegroundEvent describing the result. A null item clears the table. A hidden item
 * removes its section and reports the last remaining entry. Any other item is stored, and the
 * table is then trimmed to MAX_ROOMS_ITEMS rows.
 */
package de.belvirel.jobs;

import de.belvirel.ShowFragmentForegroundEvent;
import de.belvirel.database.AppDatabase;
import de.belvirel.database.QueueDao;
import de.belvirel.database.model.QueueDB;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.api.model.QueueItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class QueueJob extends BaseJob {

    public static final String TAG = "DBG.QueueJob";
    private static final boolean DEBUG = true;
    /**
     * Upper bound on rows kept after an insert.
     */
    public static final int MAX_ROOMS_ITEMS = 6;

    private final QueueItem queueItem;

    public QueueJob(QueueItem queueItem) {
        this.queueItem = queueItem;
    }

    @Override
    public void onRun() {
        QueueDao dao = AppDatabase.getInstance().queueDao();
        if (queueItem == null) {
            dao.deleteAll();
            EventBus.getDefault().post(new ShowFragmentForegroundEvent(ShowFragmentForegroundEvent.TYPE_QUEUE, null, true));
            return;
        }
        if (queueItem.isHide()) {
            // Hidden items are removed by their section id, which is also the map key posted with
            // the last remaining row.
            String id = queueItem.section._id;
            dao.deleteById(id);
            QueueDB last = dao.getLastItem();
            // An emptied table gets the same event as a full clear.
            if (last == null) {
                bus.post(new ShowFragmentForegroundEvent(ShowFragmentForegroundEvent.TYPE_QUEUE, null, true));
                return;
            }
            Map<String, Object> map = new HashMap<>(1);
            map.put(queueItem.section._id, last);
            bus.post(new ShowFragmentForegroundEvent(ShowFragmentForegroundEvent.TYPE_QUEUE, 2, map, false));
            return;
        }
        QueueDB dbitem = new QueueDB(queueItem);
        // insert to db
        dao.insert(dbitem);
        // make sure it does not hold more than max
        List<QueueDB> all = dao.getAll();
        // Each pass removes index MAX_ROOMS_ITEMS, so later rows shift down. With 8 rows, two
        // passes delete the 7th and 8th in getAll order and keep the first six.
        if (all.size() > MAX_ROOMS_ITEMS) {
            for (int i = MAX_ROOMS_ITEMS, size = all.size(); i < size; i++) {
                QueueDB remove = all.remove(MAX_ROOMS_ITEMS);
                dao.deleteById(remove.getRoomId());
            }
        }
        bus.post(new ShowFragmentForegroundEvent(ShowFragmentForegroundEvent.TYPE_QUEUE, dbitem));
    }
}
