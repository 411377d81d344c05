/*
 * Parses a JSON atlas description into Sprites that share one texture, keys them by frame filename
 * and looks them up by that key. The JSON needs a size object with w and h and a frames array;
 * each frame needs filename, frame and sourceSize, and spriteSourceSize is optional. Each sprite
 * is prepared as it is built, so its texture coordinates are ready once loading returns.
 */
package in.bravebex.common.components;

import in.bravebex.common.utils.HLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpriteBucket {
    protected int sheetWidth = -1;
    protected int sheetHeight = -1;
    protected HashMap<String, Sprite> sprites;

    public SpriteBucket() {
        sprites = new HashMap<>();
    }

    public void loadAtlas(SharedTexture texture, String descriptions) {
        // A JSONException stops parsing at the failing frame; sprites already added stay in the
        // map and the error is only printed.
        try {
            final JSONObject rootObject = new JSONObject(descriptions);
            final JSONObject sizeObject = rootObject.getJSONObject("size");
            final JSONArray framesArray = rootObject.getJSONArray("frames");

            final int sheetWidth = sizeObject.getInt("w");
            final int sheetHeight = sizeObject.getInt("h");

            final int framesCount = framesArray.length();

            for (int i = 0; i < framesCount; i++) {
                final JSONObject frameObject = framesArray.getJSONObject(i);

                final String filename = frameObject.getString("filename");

                final JSONObject frameRectObject = frameObject.getJSONObject("frame");
                final JSONObject sourceSizeObject = frameObject.getJSONObject("sourceSize");
                final JSONObject spriteSourceRectObject = frameObject.optJSONObject("spriteSourceSize");

                // Without spriteSourceSize the rectangle stays empty, and prepare then uses the
                // whole source size.
                final Sprite sprite = new Sprite(texture);
                sprite.setName(filename);
                sprite.setSheetSize(sheetWidth, sheetHeight);
                sprite.setFrame(
                        frameRectObject.getInt("x"),
                        frameRectObject.getInt("y"),
                        frameRectObject.getInt("w"),
                        frameRectObject.getInt("h")
                );
                sprite.setSourceSize(
                        sourceSizeObject.getInt("w"),
                        sourceSizeObject.getInt("h")
                );
                if (spriteSourceRectObject != null) {
                    sprite.setSpriteSourceRect(
                            spriteSourceRectObject.getInt("x"),
                            spriteSourceRectObject.getInt("y"),
                            spriteSourceRectObject.getInt("w"),
                            spriteSourceRectObject.getInt("h")
                    );
                }
                sprite.prepare();

                // A duplicate filename replaces the earlier sprite, and loading a second atlas
                // adds to the map without clearing it.
                sprites.put(filename, sprite);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Sprite getSprite(String key) {
        final Sprite sprite = sprites.get(key);
        // A miss is logged at debug level and null is returned, so callers must check the result.
        if (sprite == null) {
            HLog.debug("SpriteBucket", "can't find: " + key);
        }
        return sprite;
    }

    public void clear() {
        sprites.clear();
    }
}
