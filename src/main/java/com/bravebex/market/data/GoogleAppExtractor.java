/*
 * Turns the HTML of a Google Play app details page into an AppInfo using jsoup CSS selectors.
 * parse reads locale links from the head, then icon, title, author and category from the
 * details-info block, then the screenshot, description, what's-new and metadata sections of the
 * body. Each of these is handed to a static helper that adds whatever it finds. The helpers skip a
 * missing section or element, so absent markup leaves fields null or lists empty rather than
 * failing. Relative and protocol-relative links pass through normalizeUrl before they are stored.
 */
package com.bravebex.market.data;

import android.text.TextUtils;

import in.bravebex.common.utils.HLog;

import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GoogleAppExtractor {
    private static final String TAG = GoogleAppExtractor.class.getSimpleName();

    /**
     * Returns null only for null or empty html. Otherwise an AppInfo is always returned; an
     * exception part way through is printed, and the fields filled so far are kept.
     */
    public static AppInfo parse(String html) {
        AppInfo info = null;
        if (!TextUtils.isEmpty(html)) {
            HLog.debug(TAG, "parse description");
            info = new AppInfo();

            try {
                Document document = Jsoup.parse(html);
                extractLocales(info, document.head());

                Element containerElements = document.body();
                // Icon, title, author and category are read only when a details-info block exists;
                // the later sections are looked up independently of it.
                Element infoElement = containerElements.select("div.details-info").first();
                if (infoElement != null) {
                    extractIconUrl(info, infoElement);
                    extractTitle(info, infoElement);
                    extractAuthorAndCategory(info, infoElement);
                }
                extractScreenshots(info, containerElements.select("div.details-section.screenshots").first());
                extractDescription(info, containerElements.select("div.details-section.description").first());
                extractWhatsNew(info, containerElements.select("div.details-section.whatsnew").first());
                // Every metadata section is visited, not just the first, so the entries from all
                // of them land in one list.
                for (Element metaInfo : containerElements.select("div.details-section.metadata")) {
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
            Elements elements = informationElement.select("div.meta-info");
            for (Element metaElement : elements) {
                HLog.debug(TAG, "extractMetaInfo: " + metaElement.text());
                Element titleElement = metaElement.select("div.title").first();
                Element valueElement = metaElement.select("div.content").first();
                // Each meta-info block yields one entry. The title text is the label, the content
                // element's itemprop attribute is the key that getMetaValue matches, and the
                // content's inner HTML is the value. A missing part becomes null.
                info.addMetaInfo(titleElement == null ? null : titleElement.text(),
                        valueElement == null ? null : valueElement.attr("itemprop"),
                        valueElement == null ? null : valueElement.html());
            }
        }
    }

    private static void extractWhatsNew(AppInfo info, Element whatsnewElement) {
        HLog.debug(TAG, "extractWhatsnew");
        if (whatsnewElement != null) {
            Elements elements = whatsnewElement.select("div.recent-change");
            for (Element element : elements) {
                HLog.debug(TAG, "extractWhatsnew: " + element.text());
                info.addWhatsNew(element.text());
            }
        }
    }

    private static void extractDescription(AppInfo info, Element descriptionElement) {
        HLog.debug(TAG, "extractDescription");
        if (descriptionElement != null) {
            Element textElement = descriptionElement.select("div.text-body").first();
            if (textElement != null) {
                // Blocks hidden with display:none in their style are removed before the HTML is
                // taken, so only visible text is stored. The removal changes the parsed document
                // itself.
                Elements elements = textElement.select("div[style*=display:none]");
                for (Element element : elements) {
                    element.remove();
                }
                HLog.debug(TAG, "extractDescription: " + textElement.html());
                info.setDescription(textElement.html());
            }
        }
    }

    private static void extractScreenshots(AppInfo info, Element screenshotsElement) {
        HLog.debug(TAG, "extractScreenshots");
        if (screenshotsElement != null) {
            // Full-size images are indexed by their data-expand-target, so each thumbnail can find
            // its full version through its own data-expand-to value.
            HashMap<String, Element> screenshotMap = new HashMap<>();
            Elements screenshots = screenshotsElement.select("img.full-screenshot");
            HLog.debug(TAG, "extractScreenshots, screenshots: " + screenshots.size());
            for (Element screenshot : screenshots) {
                screenshotMap.put(screenshot.attr("data-expand-target"), screenshot);
            }

            Elements iconElements = screenshotsElement.select("img.screenshot");
            HLog.debug(TAG, "extractScreenshots, thumbnails: " + iconElements.size());
            for (Element iconElement : iconElements) {
                String key = iconElement.attr("data-expand-to");
                Element screenshot = screenshotMap.get(key);
                // A thumbnail without a matching full image still yields a screenshot, with a null
                // full url and its own title as the description.
                String originalUrl = screenshot == null
                        ? null
                        : normalizeUrl(screenshot.attr("src"));
                String description = screenshot == null
                        ? null
                        : screenshot.attr("title");
                // The full image's title wins; the thumbnail's title is used when that one is
                // absent or empty.
                if (TextUtils.isEmpty(description)) {
                    description = iconElement.attr("title");
                }
                info.addScreenshot(normalizeUrl(iconElement.attr("src")), originalUrl, description);
                // Because the key is removed, a second thumbnail pointing at the same target gets
                // no full image.
                screenshotMap.remove(key);
            }

            Element expandedVideoElement = screenshotsElement.select("span.details-trailer").first();
            // A video is recorded only when a trailer span and an element carrying data-video-url
            // both exist. The preview image is optional and may be null.
            if (expandedVideoElement != null) {
                Element videoImageElement = screenshotsElement.select("img.video-image").first();
                Element videoUrlElement = screenshotsElement.select("span[data-video-url]").first();
                if (videoUrlElement != null) {
                    info.setVideo(
                            videoImageElement != null
                                    ? normalizeUrl(videoImageElement.attr("src"))
                                    : null,
                            videoUrlElement.attr("data-video-url"));
                }
            }
        }
    }

    private static void extractAuthorAndCategory(AppInfo info, Element infoElement) {
        // Author and category are searched only inside info-container blocks; if there are none,
        // both stay unset.
        Elements informationContainerElements = infoElement.select("div.info-container");
        if (!informationContainerElements.isEmpty()) {
            Elements authorElements = informationContainerElements.select("div[itemprop*=author]");
            if (!authorElements.isEmpty()) {
                Element authorElement = authorElements.first();
                if (authorElement != null) {
                    Element authorLinkElement = authorElement.select("a.document-subtitle.primary").first();
                    if (authorLinkElement != null) {
                        info.setAuthor(normalizeUrl(authorLinkElement.attr("href")),
                                authorLinkElement.text());
                    }
                }
            }

            Element categoryElement = informationContainerElements.select("a.document-subtitle.category").first();
            if (categoryElement != null) {
                info.setCategory(normalizeUrl(categoryElement.attr("href")),
                        categoryElement.text());
            }
        }
    }

    private static void extractTitle(AppInfo info, Element infoElement) {
        Element titleElement = infoElement.select("div.id-app-title").first();
        if (titleElement != null) {
            info.setTitle(titleElement.text());
        }
    }

    private static void extractIconUrl(AppInfo info, Element infoElement) {
        Element iconContainerElement = infoElement.select("div.cover-container").first();
        if (iconContainerElement != null) {
            Element iconElement = iconContainerElement.select("img.cover-image").first();
            if (iconElement != null) {
                String url = iconElement.attr("src");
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

    private static void extractLocales(AppInfo info, Element headerElement) {
        // Each link element in the head with an hreflang attribute adds its language code, in
        // document order and with duplicates kept.
        Elements links = headerElement.select("link[hreflang]");
        for (Element link : links) {
            info.addLocale(link.attr("hreflang"));
        }
    }

}
