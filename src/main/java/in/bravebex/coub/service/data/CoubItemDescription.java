/*
 * Holds one coub as Jackson reads it from the API JSON: its id, title and nested audio, image and
 * file version blocks, with unknown top-level keys ignored. Private nested classes mirror those
 * blocks, and the public accessors turn them into media URLs. Audio and image URLs come from a
 * template string whose first %{...} placeholder is replaced by a version abbreviation. The
 * AudioVersion and ImageVersion enums map the abbreviation strings listed in the JSON back to
 * constants.
 */
package in.bravebex.coub.service.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data class used to keep info about coub item
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class CoubItemDescription
{

    @JsonProperty("id")
    private int mId;

    @JsonProperty("title")
    private String mTitle;

    @JsonProperty("audio_versions")
    private AudioVersions mAudioVersions;

    @JsonProperty("image_versions")
    private ImageVersions mImages;

    @JsonProperty("file_versions")
    private FileVersions mFileVersions;

    /**
     * Jackson uses this no-argument constructor before filling the fields.
     */
    public CoubItemDescription()
    {
    }

    public int getId()
    {
        return mId;
    }

    public String getTitle()
    {
        return mTitle;
    }

    /**
     * The getter carries the same name as mImages, so Jackson ties both to the single
     * "image_versions" property.
     */
    @JsonProperty("image_versions")
    public ImageVersions getImages()
    {
        return mImages;
    }

    public FileVersions getFileVersions()
    {
        return mFileVersions;
    }

    public AudioVersions getAudioVersions()
    {
        return mAudioVersions;
    }

    /**
     * Returns an empty string, not null, when the file_versions block or its iphone entry is
     * missing.
     */
    public String getIphoneURL()
    {
        if ( mFileVersions != null && mFileVersions.iphoneVersion != null ) {
            return mFileVersions.iphoneVersion.url;
        }
        return "";
    }

    public Set<AudioVersion> getAvailableAudioVersions()
    {
        // Expects the JSON to have contained audio_versions. The returned set can hold null for
        // any version name the enum does not know.
        return mAudioVersions.getAvailableVersions();
    }

    public Set<ImageVersion> getAvailableImageVersions()
    {
        // The same contract as the audio set applies here to image_versions.
        return mImages.getAvailableVersions();
    }

    public String getAudioForVersion(AudioVersion version)
    {
        return mAudioVersions.getUrlForVersion(version);
    }

    public String getIcon(ImageVersion version)
    {
        // Builds the URL from the template for any requested version, whether or not that version
        // is listed in getAvailableImageVersions.
        return mImages.getIcon(version);
    }

    public String getMobileVideo() {
        // Reads the "gifv" entry of file_versions.mobile, so both blocks must have been present in
        // the JSON.
        return mFileVersions.mobileVersion.videoUrl;
    }

    public String getMobileAudio() {
        // Reads the "looped_audio" entry of the same mobile block.
        return mFileVersions.mobileVersion.loopedAudioUrl;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AudioVersions
    {
        @JsonProperty
        private List<String> versions;

        @JsonProperty
        private String template;

        private Set<AudioVersion> getAvailableVersions()
        {
            final Set<AudioVersion> result = new HashSet<AudioVersion>();

            // A missing versions list yields an empty set.
            if (versions != null)
            {
                for (String version : versions)
                {
                    // Names the enum does not know map to null, and HashSet keeps that null as an
                    // entry.
                    result.add(AudioVersion.get(version));
                }
            }

            return result;
        }

        public String getUrlForVersion(AudioVersion version)
        {
            // Without a template the URL is an empty string, never null.
            if (template == null)
            {
                return "";
            }

            // The pattern matches the first placeholder of the form %{word}, and String.replace
            // then swaps every occurrence of that exact text. For example, template
            // "audio/%{version}/a.mp3" with MID gives "audio/mid/a.mp3". A template without a
            // placeholder yields an empty string.
            final Pattern pattern = Pattern.compile("(%\\{\\w+\\})");
            final Matcher matcher = pattern.matcher(template);
            if (matcher.find())
            {
                final String toReplace = matcher.group();
                return template.replace(toReplace, version.abbreviation);
            }

            return "";
        }
    }

    private static class ImageVersions
    {

        @JsonProperty("versions")
        private List<String> mVersions;

        @JsonProperty("template")
        private String mTemplate;

        private String getIcon(ImageVersion version)
        {
            // Both the template and the versions list must be present, although the list is not
            // otherwise used here.
            if (mTemplate == null || mVersions == null)
            {
                return "";
            }

            // The same placeholder rule as for audio applies: "img/%{version}/p.jpg" with MED
            // yields "img/med/p.jpg".
            final Pattern pattern = Pattern.compile("(%\\{\\w+\\})");
            final Matcher matcher = pattern.matcher(mTemplate);
            if (matcher.find())
            {
                final String toReplace = matcher.group();
                return mTemplate.replace(toReplace, version.abbreviation);
            }

            return "";
        }

        private Set<ImageVersion> getAvailableVersions()
        {
            final Set<ImageVersion> result = new HashSet<ImageVersion>();

            if (mVersions != null)
            {
                for (String version : mVersions)
                {
                    result.add(ImageVersion.get(version));
                }
            }

            return result;
        }
    }

    private static class IPhoneVersion {
        @JsonProperty("url")
        private String url;
    }

    private static class MobileVersion {
        /**
         * The JSON key "gifv" maps to videoUrl and "looped_audio" maps to loopedAudioUrl.
         */
        @JsonProperty("gifv")
        private String videoUrl;
        @JsonProperty("looped_audio")
        private String loopedAudioUrl;
    }

    private static class WebFileVersion {
        @JsonProperty("versions")
        private List<String> versions;
        @JsonProperty("types")
        private List<String> types;
        @JsonProperty("template")
        private String template;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class FileVersions {
        @JsonProperty("iphone")
        private IPhoneVersion iphoneVersion;
        @JsonProperty("mobile")
        private MobileVersion mobileVersion;
        @JsonProperty("web")
        private WebFileVersion webFileVersion;
    }

    public enum AudioVersion
    {
        MID("mid"),
        LOW("low");

        /**
         * Filled once in the static block, after all constants exist, and keyed by abbreviation.
         */
        static private final Map<String, AudioVersion> lookup = new HashMap<String, AudioVersion>();

        static
        {
            for (AudioVersion s : AudioVersion.values())
            {
                lookup.put(s.abbreviation, s);
            }
        }

        /**
         * This string appears in the JSON versions lists and is also the text substituted into URL
         * templates.
         */
        private final String abbreviation;

        AudioVersion(String abbreviation)
        {
            this.abbreviation = abbreviation;
        }

        /**
         * Returns null for a name with no matching constant, including null itself.
         */
        public static AudioVersion get(String version)
        {
            return lookup.get(version);
        }
    }

    public enum ImageVersion
    {
        MICRO("micro"),
        TINY("tiny"),
        AGE_RESTRICTION("age_restriction"),
        BIG("big"),
        MED("med"),
        SMALL("small");

        static private final Map<String, ImageVersion> lookup = new HashMap<String, ImageVersion>();

        static
        {
            for (ImageVersion s : ImageVersion.values())
            {
                lookup.put(s.abbreviation, s);
            }
        }

        private final String abbreviation;

        ImageVersion(String abbreviation)
        {
            this.abbreviation = abbreviation;
        }

        /**
         * Follows the same lookup rule as AudioVersion.get.
         */
        public static ImageVersion get(String version)
        {
            return lookup.get(version);
        }
    }
}
