package de.belvirel.jobs;

import de.belvirel.cache.MediaCache;
import de.belvirel.cache.PlaylistCache;
import de.belvirel.database.AppDatabase;
import de.belvirel.database.MediaDao;
import de.belvirel.database.model.MediaDB;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.common.utils.Empty;

/**
 * Job to update media entry with the current screen width and screen height and to make sure it was cached
 */
public class UpdateVideoCacheJob extends BaseJob {
    private String mediaId;
    private int width, height;
    private String videoUrl;

    public UpdateVideoCacheJob(int width, int height, String videoUrl, String mediaId) {
        super(false);
        this.mediaId = mediaId;
        this.width = width;
        this.height = height;
        this.videoUrl = videoUrl;
    }

    @Override
    public void onRun() {
        if (Empty.is(mediaId)) {
            return;
        }

        MediaDao dao = AppDatabase.getInstance().mediaDao();
        MediaDB m = dao.getById(mediaId);
        // Writes only when the stored size differs, so an unchanged row is not updated; a missing
        // row skips this step.
        if (m != null && (m.getScreenWidth() != width || m.getScreenHeight() != height)) {
            m.setScreenWidth(width);
            m.setScreenHeight(height);
            dao.update(m);
        }

        // The cache check runs even when no media row was found.
        if (!MediaCache.getInstance().contains(videoUrl)) {
            // not cached yet -> add it to the cache
            PlaylistCache.getInstance().addUrlToCache(videoUrl, mediaId);
        }
    }
}
