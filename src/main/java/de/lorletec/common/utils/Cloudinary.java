/*
 * Builds media delivery URLs of the form
 * domain/cloud/{image|video}/upload/[transformations/]publicId.ext for images, video thumbnails,
 * videos and audio. It also rewrites stored URLs that still point at older CDN hosts. Every
 * builder reads two process-wide static fields: the default cloud name and CONTENT_DOMAIN, which
 * init sets together. Until a cloud name is supplied, URLs that fall back to it contain the text
 * "null" where the cloud belongs. Each builder returns null for a null or empty public id before
 * formatting anything.
 */
package de.lorletec.common.utils;

import android.util.Log;

import de.lorletec.common.model.ImageSize;

@SuppressWarnings("unused")
public class Cloudinary {

    /**
     * Constant names double as transformation values, because toString yields the bare name, so
     * mp4 becomes "f_mp4" in a URL.
     */
    private enum MediaFormat {

        webm,
        mp4,
        mp3,
        ogv,
        flv,
        m3u8
    }

    private final static boolean DEBUG = true;
    private final static String TAG = "DBG.Cloudinary";

    private final static String DEFAULT_DOMAIN = "http://content.media-cdn.example";
    private final static String OLD_DOMAIN1 = "cdn.legacy-media.example";
    private final static String OLD_DOMAIN2 = "res.cloudinary.com";

    /**
     * Fallback cloud used whenever a caller passes no usable cloud name; every builder shares it,
     * and init writes it.
     */
    public static String CLOUDINARY_CLOUD_NAME;

    private final static MediaFormat video_format = MediaFormat.mp4;
    public static String CONTENT_DOMAIN = DEFAULT_DOMAIN;

    private Cloudinary() {
    }

    public static String getImageUrl(final String img_publicId) {
        return getImageUrl(null, img_publicId);
    }

    public static String getImageUrl(final String cloudinary_name, final String img_publicId) {
        // Defaults the file extension to jpg, with no transformation segment.
        return getImageUrl(cloudinary_name, img_publicId, "jpg");
    }

    public static String getImageUrl(final String cloudinary_name, final String img_publicId, final String img_format) {
        if (Empty.is(img_publicId)) {
            return null;
        }
        return String.format("%s/%s/image/upload/%s.%s", CONTENT_DOMAIN, getCloudinaryName(cloudinary_name), img_publicId, img_format);
    }

    public static String getImageUrl(final int width, final String cloudinary_name, final String img_publicId) {
        if (Empty.is(img_publicId)) {
            return null;
        }
        return String.format("%s/%s/image/upload/c_pad/w_%d/%s.jpg", CONTENT_DOMAIN, getCloudinaryName(cloudinary_name), width, img_publicId);
    }

    public static String getImageUrl(final int width, final int height, final String cloudinary_name, final String img_publicId) {
        if (Empty.is(img_publicId)) {
            return null;
        }

        // Portrait sizes pad to the width only, while landscape and square ones pad to both:
        // 300x600 gives "c_pad/w_300", and 600x300 gives "c_pad/w_600,h_300".
        if (width < height) {
            // portrait
            return String.format("%s/%s/image/upload/c_pad/w_%d/%s.jpg", CONTENT_DOMAIN, getCloudinaryName(cloudinary_name), width, img_publicId);
        }
        return String.format("%s/%s/image/upload/c_pad/w_%d,h_%d/%s.jpg", CONTENT_DOMAIN, getCloudinaryName(cloudinary_name), width, height, img_publicId);
    }

    /**
     * @return image url
     */
    public static String getImageUrl(final String cloudinary_name, final String img_publicId, final ImageSize size) {
        // A missing size falls back to the untransformed jpg URL instead of a padded one.
        if (size == null) {
            return getImageUrl(cloudinary_name, img_publicId);
        }
        return getImageUrl(size.width, size.height, cloudinary_name, img_publicId);
    }

    public static String getVideoThumbUrl(final int width, final int height, final String vidPublicId, final String cloudinary_name) {
        if (Empty.is(vidPublicId)) {
            return null;
        }
        return String.format("%s/%s/video/upload/so_0/w_%d,h_%d,c_limit/%s.jpg", CONTENT_DOMAIN, getCloudinaryName(cloudinary_name), width, height, vidPublicId);
    }

    public static String getVideoThumbUrl(final String cloudinary_name, final String vidPublicId) {
        if (Empty.is(vidPublicId)) {
            return null;
        }
        return String.format("%s/%s/video/upload/so_0/%s.jpg", CONTENT_DOMAIN, getCloudinaryName(cloudinary_name), vidPublicId);
    }

    public static String getCloudinaryName(final String cloudName) {
        // Null, empty or the literal text "null" in any letter case all select the configured
        // default cloud.
        if (Empty.is(cloudName) || cloudName.toLowerCase().equals("null")) {
            return CLOUDINARY_CLOUD_NAME;
        } else {
            return cloudName;
        }
    }

    public static String getVideoUrl(final String cloudinary_name, final String vidPublicId) {
        if (Empty.is(vidPublicId)) {
            return null;
        }
        // video_format is fixed to mp4, so the format segment always reads "f_mp4".
        return String.format("%s/%s/video/upload/ac_aac,f_%s,vc_h264:baseline:3.0/%s.mp4", CONTENT_DOMAIN, getCloudinaryName(cloudinary_name), video_format.toString(), vidPublicId);
    }

    public static String getAudioUrl(final String cloudinary_name, final String audioPublicId) {
        if (Empty.is(audioPublicId)) {
            return null;
        }
        // Audio is fetched through the video upload path and converted by the f_mp3 segment.
        return String.format("%s/%s/video/upload/f_%s/%s.mp3", CONTENT_DOMAIN, getCloudinaryName(cloudinary_name), MediaFormat.mp3, audioPublicId);
    }

    public static String getVideoUrl(final int width, final int height, final String vidPublicId) {
        if (Empty.is(vidPublicId)) {
            return null;
        }
        // Unlike the other builders, this one takes no cloud name and always uses
        // CLOUDINARY_CLOUD_NAME, with mp4 written literally.
        return String.format("%s/%s/video/upload/ac_aac,f_mp4,vc_h264:baseline:3.0/w_%d,h_%d,c_limit/fl_mono/%s.mp4", CONTENT_DOMAIN, CLOUDINARY_CLOUD_NAME, width, height, vidPublicId);
    }

    /**
     * Replaces the old CDN domains in the given url with the current content domain.
     */
    public static String fixCdn(final String url) {
        // Returns an empty string rather than null for missing input, so callers can use the
        // result directly.
        if (Empty.is(url) || url.toLowerCase().equals("null")) return "";

        // URLs on neither legacy host come back untouched, scheme included.
        if (!url.contains(OLD_DOMAIN1) && !url.contains(OLD_DOMAIN2)) {
            return url;
        }

        final String noHTTP = noHTTP(url);
        return noHTTP.replace(OLD_DOMAIN1, CONTENT_DOMAIN).
                replace(OLD_DOMAIN2, CONTENT_DOMAIN);
    }

    private static String noHTTP(final String url) {
        if (Empty.is(url) || url.toLowerCase().equals("null")) return "";

        if (url.substring(0, 8).toLowerCase().equals("https://")) {
            return url.substring(8);
        }
        if (url.substring(0, 7).toLowerCase().equals("http://")) {
            return url.substring(7);
        }
        return url;
    }

    /**
     * Call before building URLs; sets the default cloud and the content domain in one step.
     */
    public static void init(final String cloudinary_name,
                            final String content_domain) {
        CLOUDINARY_CLOUD_NAME = cloudinary_name;
        setContentDomain(content_domain);
    }

    public static void setContentDomain(final String content_domain) {
        // Null or empty input restores the default domain rather than keeping the previous value.
        if (Empty.is(content_domain)) {
            CONTENT_DOMAIN = DEFAULT_DOMAIN;
        } else {
            CONTENT_DOMAIN = content_domain;
        }

        if (DEBUG) {
            Log.d(TAG, "setContentDomain: " + CONTENT_DOMAIN);
        }
    }
}
