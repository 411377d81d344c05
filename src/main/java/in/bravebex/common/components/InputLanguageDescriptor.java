/*
 * Describes a selectable input language by numeric id, display name and the input method that
 * serves it, and getAvailableLanguages supplies a fixed list of two entries. Equality and hashing
 * use only the id, so two descriptors with the same id match in lists and hash sets even when
 * their names differ.
 */
package in.bravebex.common.components;

import java.util.Arrays;
import java.util.List;

public class InputLanguageDescriptor {
    private int languageId;
    private String name;
    private String inputMethodName;

    /**
     * Arrays.asList gives a fixed-size list, so add or remove on the result throws
     * UnsupportedOperationException.
     */
    public static List<InputLanguageDescriptor> getAvailableLanguages() {
        return Arrays.asList(
                new InputLanguageDescriptor(0, "English (US)", "Gboard"),
                new InputLanguageDescriptor(1, "Chinese Pinyin", "Google Pinyin Input")
        );
    }

    public InputLanguageDescriptor(int languageId, String name, String inputMethodName) {
        this.languageId = languageId;
        this.name = name;
        this.inputMethodName = inputMethodName;
    }

    public int getLanguageId() {
        return languageId;
    }

    public String getName() {
        return name;
    }

    public String getInputMethodName() {
        return inputMethodName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InputLanguageDescriptor that = (InputLanguageDescriptor) o;

        return languageId == that.languageId;
    }

    @Override
    public int hashCode() {
        return languageId;
    }
}
