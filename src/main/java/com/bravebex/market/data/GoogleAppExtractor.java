package com.bravebex.market.data;

import android.text.TextUtils;

import in.bravebex.common.utils.HLog;

import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * builds an AppInfo from a store details page. Each section is read on its own and a section that
 * is not found is skipped, so a page lacking some parts still gives a partly filled AppInfo
 */
public class GoogleAppExtractor {
    private static final String TAG = GoogleAppExtractor.class.getSimpleName();

    /**
     * returns null only for null or empty html. If parsing throws midway, the AppInfo is still
     * returned, with the fields set before the exception kept and the rest left unset
     */
    public static AppInfo parse(String html) {
        AppInfo info = null;
        if (!TextUtils.isEmpty(html)) {
            HLog.debug(TAG, "parse description");
            info = new AppInfo();

            try {
                Document document = Jsoup.a(html);
                extractLocales(info, document.b());

                Element containerElements = document.c();
                Element infoElement = containerElements.a("div.details-info").c();
                if (infoElement != null) {
                    extractIconUrl(info, infoElement);
                    extractTitle(info, infoElement);
                    extractAuthorAndCategory(info, infoElement);
                }
                extractScreenshots(info, containerElements.a("div.details-section.screenshots").c());
                extractDescription(info, containerElements.a("div.details-section.description").c());
                extractWhatsNew(info, containerElements.a("div.details-section.whatsnew").c());
                // every metadata section is visited, so entries from all of them end up in one
                // list in page order
                for (Element metaInfo : containerElements.a("div.details-section.metadata")) {
                    extractMetaInfos(info, metaInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    private static void extractMetaInfos(AppInfo info, Element informationElement) {
        HLog.debug(TAG, "extractAdditionalInformation");
        if (informationElement != null) {
            Elements elements = informationElement.a("div.meta-info");
            for (Element metaElement : elements) {
                HLog.debug(TAG, "extractMetaInfo: " + metaElement.t());
                Element titleElement = metaElement.a("div.title").c();
                Element valueElement = metaElement.a("div.content").c();
                // a missing title or content div gives a null field instead of skipping the entry
                info.addMetaInfo(titleElement == null ? null : titleElement.t(),
                        valueElement == null ? null : valueElement.c("itemprop"),
                        valueElement == null ? null : valueElement.x());
            }
        }
    }

    private static void extractWhatsNew(AppInfo info, Element whatsnewElement) {
        HLog.debug(TAG, "extractWhatsnew");
        if (whatsnewElement != null) {
            Elements elements = whatsnewElement.a("div.recent-change");
            for (Element element : elements) {
                HLog.debug(TAG, "extractWhatsnew: " + element.t());
                info.addWhatsNew(element.t());
            }
        }
    }

    private static void extractDescription(AppInfo info, Element descriptionElement) {
        HLog.debug(TAG, "extractDescription");
        if (descriptionElement != null) {
            Element textElement = descriptionElement.a("div.text-body").c();
            if (textElement != null) {
                // the selector matches blocks whose inline style contains display:none; this loop
                // runs before the body is read, so the description is taken after they are handled
                Elements elements = textElement.a("div[style*=display:none]");
                for (Element element : elements) {
                    element.F();
                }
                HLog.debug(TAG, "extractDescription: " + textElement.x());
                info.setDescription(textElement.x());
            }
        }
    }

    private static void extractScreenshots(AppInfo info, Element screenshotsElement) {
        HLog.debug(TAG, "extractScreenshots");
        if (screenshotsElement != null) {
            // full-size images are keyed by data-expand-target so each thumbnail can find its
            // match through data-expand-to. With a duplicate key the last image wins
            HashMap<String, Element> screenshotMap = new HashMap<>();
            Elements screenshots = screenshotsElement.a("img.full-screenshot");
            HLog.debug(TAG, "extractScreenshots, screenshots: " + screenshots.size());
            for (Element screenshot : screenshots) {
                screenshotMap.put(screenshot.c("data-expand-target"), screenshot);
            }

            Elements iconElements = screenshotsElement.a("img.screenshot");
            HLog.debug(TAG, "extractScreenshots, thumbnails: " + iconElements.size());
            for (Element iconElement : iconElements) {
                String key = iconElement.c("data-expand-to");
                Element screenshot = screenshotMap.get(key);
                // a thumbnail without a matching full image still becomes a screenshot, with a
                // null full-size URL. Its description falls back to the thumbnail's own title when
                // the full image gives none
                String originalUrl = screenshot == null
                        ? null
                        : normalizeUrl(screenshot.c("src"));
                String description = screenshot == null
                        ? null
                        : screenshot.c("title");
                if (TextUtils.isEmpty(description)) {
                    description = iconElement.c("title");
                }
                info.addScreenshot(normalizeUrl(iconElement.c("src")), originalUrl, description);
                // dropping the matched entry means a second thumbnail with the same key finds no
                // full image
                screenshotMap.remove(key);
            }

            // a video is recorded only when the trailer span exists and some span carries
            // data-video-url; the preview image is optional and the video URL is stored without
            // normalizing
            Element expandedVideoElement = screenshotsElement.a("span.details-trailer").c();
            if (expandedVideoElement != null) {
                Element videoImageElement = screenshotsElement.a("img.video-image").c();
                Element videoUrlElement = screenshotsElement.a("span[data-video-url]").c();
                if (videoUrlElement != null) {
                    info.setVideo(
                            videoImageElement != null
                                    ? normalizeUrl(videoImageElement.c("src"))
                                    : null,
                            videoUrlElement.c("data-video-url"));
                }
            }
        }
    }

    private static void extractAuthorAndCategory(AppInfo info, Element infoElement) {
        Elements informationContainerElements = infoElement.a("div.info-container");
        if (!informationContainerElements.isEmpty()) {
            Elements authorElements = informationContainerElements.a("div[itemprop*=author]");
            if (!authorElements.isEmpty()) {
                Element authorElement = authorElements.c();
                if (authorElement != null) {
                    Element authorLinkElement = authorElement.a("a.document-subtitle.primary").c();
                    if (authorLinkElement != null) {
                        info.setAuthor(normalizeUrl(authorLinkElement.c("href")),
                                authorLinkElement.t());
                    }
                }
            }

            Element categoryElement = informationContainerElements.a("a.document-subtitle.category").c();
            if (categoryElement != null) {
                info.setCategory(normalizeUrl(categoryElement.c("href")),
                        categoryElement.t());
            }
        }
    }

    private static void extractTitle(AppInfo info, Element infoElement) {
        Element titleElement = infoElement.a("div.id-app-title").c();
        if (titleElement != null) {
            info.setTitle(titleElement.t());
        }
    }

    private static void extractIconUrl(AppInfo info, Element infoElement) {
        Element iconContainerElement = infoElement.a("div.cover-container").c();
        if (iconContainerElement != null) {
            Element iconElement = iconContainerElement.a("img.cover-image").c();
            if (iconElement != null) {
                String url = iconElement.c("src");
                if (!TextUtils.isEmpty(url)) {
                    info.setIconUrl(normalizeUrl(url));
                }
            }
        }
    }

    private static String normalizeUrl(String url) {
        String result = null;
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("//")) {
                result = "http:" + url;
            } else if (url.startsWith("/")) {
                result = "https://play.google.com" + url;
            } else {
                result = url;
            }
        }
        return result;
    }

    /**
     * every link with an hreflang attribute adds its value as a locale, duplicates included
     */
    private static void extractLocales(AppInfo info, Element headerElement) {
        Elements links = headerElement.a("link[hreflang]");
        for (Element link : links) {
            info.addLocale(link.c("hreflang"));
        }
    }

}
