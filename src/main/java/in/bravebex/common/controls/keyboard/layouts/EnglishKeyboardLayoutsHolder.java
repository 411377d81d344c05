/*
 * Builds the three English key grids for the on-screen keyboard: small letters, capital letters,
 * and digits with symbols. initLayouts pairs each key string with a sprite looked up by name
 * through the resources manager. It hands each array to its own KeyboardLayoutFragment along with
 * the inherited columns value, and stores that fragment in the inherited layouts collection under
 * a fixed index. The key strings are what a presenter later receives in onKeyClick. There,
 * "backspace", "enter" and "clear" trigger edits, while printable keys carry the character that
 * gets typed.
 */
package in.bravebex.common.controls.keyboard.layouts;

import in.bravebex.common.components.KeyItem;
import in.bravebex.common.fragments.keyboard.KeyboardLayoutFragment;
import in.bravebex.common.framework.ResourcesManager;

/**
 * initLayouts is not called in this class. It reads resourcesManager, columns and layouts from the
 * base class, so whatever calls it must do so after those three are set, or the lookups, setKeys
 * or append calls will fail.
 */
public class EnglishKeyboardLayoutsHolder extends AbstractKeyboardLayoutsHolder {
    /**
     * The parameter only goes to the base constructor; every sprite lookup in initLayouts goes
     * through the inherited resourcesManager field instead.
     */
    public EnglishKeyboardLayoutsHolder(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    /**
     * The three arrays each hold 40 entries, aligned position by position for the control keys.
     * Index 29 is backspace, 30 is clear, 38 is the letters or symbols switch drawn with the same
     * "switch_key" sprite, and 39 is enter. All three go to setKeys with the same columns value.
     * Adding or removing an entry in one array moves every later entry to a new index and breaks
     * that alignment with the other two.
     */
    @Override
    protected void initLayouts() {
        // Small-letter grid in reading order. The ten top-row letters come first. Then the nine
        // home-row letters with "/" and ":", and the seven bottom-row letters with ";" and
        // backspace. Last come clear, language switch, shift, punctuation, space, the symbols
        // switch and enter. The shift entry's string is "switchCapLetters" and it uses the
        // lower_shift_key sprite.
        KeyItem[] qwertyKeys = new KeyItem[]{
                new KeyItem("q", resourcesManager.findSprite("q_key")),
                new KeyItem("w", resourcesManager.findSprite("w_key")),
                new KeyItem("e", resourcesManager.findSprite("e_key")),
                new KeyItem("r", resourcesManager.findSprite("r_key")),
                new KeyItem("t", resourcesManager.findSprite("t_key")),
                new KeyItem("y", resourcesManager.findSprite("y_key")),
                new KeyItem("u", resourcesManager.findSprite("u_key")),
                new KeyItem("i", resourcesManager.findSprite("i_key")),
                new KeyItem("o", resourcesManager.findSprite("o_key")),
                new KeyItem("p", resourcesManager.findSprite("p_key")),
                new KeyItem("a", resourcesManager.findSprite("a_key")),
                new KeyItem("s", resourcesManager.findSprite("s_key")),
                new KeyItem("d", resourcesManager.findSprite("d_key")),
                new KeyItem("f", resourcesManager.findSprite("f_key")),
                new KeyItem("g", resourcesManager.findSprite("g_key")),
                new KeyItem("h", resourcesManager.findSprite("h_key")),
                new KeyItem("j", resourcesManager.findSprite("j_key")),
                new KeyItem("k", resourcesManager.findSprite("k_key")),
                new KeyItem("l", resourcesManager.findSprite("l_key")),
                new KeyItem("/", resourcesManager.findSprite("slash_key")),// /
                new KeyItem(":", resourcesManager.findSprite("colon_key")),// :
                new KeyItem("z", resourcesManager.findSprite("z_key")),
                new KeyItem("x", resourcesManager.findSprite("x_key")),
                new KeyItem("c", resourcesManager.findSprite("c_key")),
                new KeyItem("v", resourcesManager.findSprite("v_key")),
                new KeyItem("b", resourcesManager.findSprite("b_key")),
                new KeyItem("n", resourcesManager.findSprite("n_key")),
                new KeyItem("m", resourcesManager.findSprite("m_key")),
                new KeyItem(";", resourcesManager.findSprite("semicolon_key")),// ;
                new KeyItem("backspace", resourcesManager.findSprite("backspace_key")),
                new KeyItem("clear", resourcesManager.findSprite("clear_key")),
                new KeyItem("switchLanguage", resourcesManager.findSprite("switch_language_key")),
                new KeyItem("switchCapLetters", resourcesManager.findSprite("lower_shift_key")),
                new KeyItem(",", resourcesManager.findSprite("comma_key")),// ,
                new KeyItem(" ", resourcesManager.findSprite("space_key")),// ' '
                new KeyItem(".", resourcesManager.findSprite("period_key")),// .
                new KeyItem("?", resourcesManager.findSprite("question_mark_key")),// ?
                new KeyItem("!", resourcesManager.findSprite("exclamation_mark_key")),// !
                new KeyItem("switchSymbols", resourcesManager.findSprite("switch_key")),
                new KeyItem("enter", resourcesManager.findSprite("enter_key")),
        };

        // Digit and symbol grid, also 40 entries: digits 1 through 0 followed by signs. The pound
        // and euro entries are Unicode escapes and "\\" is the Java escape for one backslash, so
        // each key string is a single character. This grid has no language-switch or shift key:
        // index 31 holds "+" and index 32 holds ",". Its switch key's string is "switchLetters",
        // the same string the capital grid uses for its shift key.
        KeyItem[] qwertyFunctionSignsKeys = new KeyItem[]{
                new KeyItem("1", resourcesManager.findSprite("one_key")),
                new KeyItem("2", resourcesManager.findSprite("two_key")),
                new KeyItem("3", resourcesManager.findSprite("three_key")),
                new KeyItem("4", resourcesManager.findSprite("four_key")),
                new KeyItem("5", resourcesManager.findSprite("five_key")),
                new KeyItem("6", resourcesManager.findSprite("six_key")),
                new KeyItem("7", resourcesManager.findSprite("seven_key")),
                new KeyItem("8", resourcesManager.findSprite("eight_key")),
                new KeyItem("9", resourcesManager.findSprite("nine_key")),
                new KeyItem("0", resourcesManager.findSprite("zero_key")),
                new KeyItem("@", resourcesManager.findSprite("at_key")),
                new KeyItem("$", resourcesManager.findSprite("dollar_key")),
                new KeyItem("%", resourcesManager.findSprite("percent_key")),
                new KeyItem(";", resourcesManager.findSprite("semicolon_key")),// ;
                new KeyItem("\\", resourcesManager.findSprite("back_slash_key")),// \
                new KeyItem(":", resourcesManager.findSprite("colon_key")),// :
                new KeyItem("'", resourcesManager.findSprite("apostrophe_key")),// '
                new KeyItem("?", resourcesManager.findSprite("question_mark_key")),// ?
                new KeyItem("\u00a3", resourcesManager.findSprite("pound_key")),
                new KeyItem("\u20ac", resourcesManager.findSprite("euro_key")),
                new KeyItem("[", resourcesManager.findSprite("left_bracket_key")),
                new KeyItem("]", resourcesManager.findSprite("right_bracket_key")),
                new KeyItem("(", resourcesManager.findSprite("left_parenthesis_key")),
                new KeyItem("|", resourcesManager.findSprite("pipeline_key")),
                new KeyItem(")", resourcesManager.findSprite("right_parenthesis_key")),
                new KeyItem("&", resourcesManager.findSprite("and_key")),
                new KeyItem("~", resourcesManager.findSprite("tilda_key")),
                new KeyItem("-", resourcesManager.findSprite("minus_key")),
                new KeyItem("_", resourcesManager.findSprite("underscore_key")),
                new KeyItem("backspace", resourcesManager.findSprite("backspace_key")),
                new KeyItem("clear", resourcesManager.findSprite("clear_key")),
                new KeyItem("+", resourcesManager.findSprite("plus_key")),
                new KeyItem(",", resourcesManager.findSprite("comma_key")),// ,
                new KeyItem(".", resourcesManager.findSprite("period_key")),// .
                new KeyItem(" ", resourcesManager.findSprite("space_key")),// ' '
                new KeyItem("*", resourcesManager.findSprite("asterix_key")),
                new KeyItem("=", resourcesManager.findSprite("equal_key")),
                new KeyItem("#", resourcesManager.findSprite("sharp_key")),
                new KeyItem("switchLetters", resourcesManager.findSprite("switch_key")),
                new KeyItem("enter", resourcesManager.findSprite("enter_key")),
        };

        // Mirrors the small-letter grid entry for entry. Only the 26 letters change, to upper case
        // with cap_ sprites. The shift at index 32 becomes "switchLetters" with the
        // upper_shift_key sprite. Every punctuation and control entry is identical to the
        // small-letter grid.
        KeyItem[] qwertyCapitalLettersKeys = new KeyItem[]{
                new KeyItem("Q", resourcesManager.findSprite("cap_q_key")),
                new KeyItem("W", resourcesManager.findSprite("cap_w_key")),
                new KeyItem("E", resourcesManager.findSprite("cap_e_key")),
                new KeyItem("R", resourcesManager.findSprite("cap_r_key")),
                new KeyItem("T", resourcesManager.findSprite("cap_t_key")),
                new KeyItem("Y", resourcesManager.findSprite("cap_y_key")),
                new KeyItem("U", resourcesManager.findSprite("cap_u_key")),
                new KeyItem("I", resourcesManager.findSprite("cap_i_key")),
                new KeyItem("O", resourcesManager.findSprite("cap_o_key")),
                new KeyItem("P", resourcesManager.findSprite("cap_p_key")),
                new KeyItem("A", resourcesManager.findSprite("cap_a_key")),
                new KeyItem("S", resourcesManager.findSprite("cap_s_key")),
                new KeyItem("D", resourcesManager.findSprite("cap_d_key")),
                new KeyItem("F", resourcesManager.findSprite("cap_f_key")),
                new KeyItem("G", resourcesManager.findSprite("cap_g_key")),
                new KeyItem("H", resourcesManager.findSprite("cap_h_key")),
                new KeyItem("J", resourcesManager.findSprite("cap_j_key")),
                new KeyItem("K", resourcesManager.findSprite("cap_k_key")),
                new KeyItem("L", resourcesManager.findSprite("cap_l_key")),
                new KeyItem("/", resourcesManager.findSprite("slash_key")),// /
                new KeyItem(":", resourcesManager.findSprite("colon_key")),// :
                new KeyItem("Z", resourcesManager.findSprite("cap_z_key")),
                new KeyItem("X", resourcesManager.findSprite("cap_x_key")),
                new KeyItem("C", resourcesManager.findSprite("cap_c_key")),
                new KeyItem("V", resourcesManager.findSprite("cap_v_key")),
                new KeyItem("B", resourcesManager.findSprite("cap_b_key")),
                new KeyItem("N", resourcesManager.findSprite("cap_n_key")),
                new KeyItem("M", resourcesManager.findSprite("cap_m_key")),
                new KeyItem(";", resourcesManager.findSprite("semicolon_key")),// ;
                new KeyItem("backspace", resourcesManager.findSprite("backspace_key")),
                new KeyItem("clear", resourcesManager.findSprite("clear_key")),
                new KeyItem("switchLanguage", resourcesManager.findSprite("switch_language_key")),
                new KeyItem("switchLetters", resourcesManager.findSprite("upper_shift_key")),
                new KeyItem(",", resourcesManager.findSprite("comma_key")),// ,
                new KeyItem(" ", resourcesManager.findSprite("space_key")),// ' '
                new KeyItem(".", resourcesManager.findSprite("period_key")),// .
                new KeyItem("?", resourcesManager.findSprite("question_mark_key")),// ?
                new KeyItem("!", resourcesManager.findSprite("exclamation_mark_key")),// !
                new KeyItem("switchSymbols", resourcesManager.findSprite("switch_key")),
                new KeyItem("enter", resourcesManager.findSprite("enter_key")),
        };

        // layout indices: 0 small letters, 1 capital letters, 2 function signs
        KeyboardLayoutFragment qwertyKeyboardFragmentLayout = new KeyboardLayoutFragment(resourcesManager);
        // setKeys receives the whole array plus the shared inherited columns value. Each grid
        // keeps the order given above.
        qwertyKeyboardFragmentLayout.setKeys(qwertyKeys, columns);
        // The indices 0, 1 and 2 are hard-coded literals here. If one changes, the matching append
        // call and the index note above must change together.
        layouts.append(0, qwertyKeyboardFragmentLayout);

        // Each grid gets its own fragment instance rather than reusing one, so every index holds a
        // fragment with its own keys.
        KeyboardLayoutFragment qwertyKeyboardCapitalLettersFragmentLayout = new KeyboardLayoutFragment(resourcesManager);
        qwertyKeyboardCapitalLettersFragmentLayout.setKeys(qwertyCapitalLettersKeys, columns);
        layouts.append(1, qwertyKeyboardCapitalLettersFragmentLayout);

        // The digit and symbol grid is built last and stored under index 2.
        KeyboardLayoutFragment qwertyKeyboardFunctionSignsFragmentLayout = new KeyboardLayoutFragment(resourcesManager);
        qwertyKeyboardFunctionSignsFragmentLayout.setKeys(qwertyFunctionSignsKeys, columns);
        layouts.append(2, qwertyKeyboardFunctionSignsFragmentLayout);
    }
}
