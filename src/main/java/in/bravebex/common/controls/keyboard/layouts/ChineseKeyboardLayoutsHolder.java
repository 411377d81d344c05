/*
 * Fills the layouts for the Chinese holder: a letter layout under key 0 and a symbol layout under
 * key 2. Each is built from a table of 40 KeyItems and laid out with the inherited 10 columns.
 */
package in.bravebex.common.controls.keyboard.layouts;

import in.bravebex.common.components.KeyItem;
import in.bravebex.common.fragments.keyboard.KeyboardLayoutFragment;
import in.bravebex.common.framework.ResourcesManager;

/**
 * Holds no state of its own; all layout data comes from initLayouts, which the base constructor
 * runs.
 */
public class ChineseKeyboardLayoutsHolder extends AbstractKeyboardLayoutsHolder {
    /**
     * Constructing the holder builds both layouts immediately, since the base constructor calls
     * initLayouts and then positions each layout.
     */
    public ChineseKeyboardLayoutsHolder(ResourcesManager resourcesManager) {
        super(resourcesManager);
    }

    /**
     * Every key sprite is looked up by name through the inherited resourcesManager. A name used in
     * both tables, such as comma_key or enter_key, is requested once for each table.
     */
    @Override
    protected void initLayouts() {
        KeyItem[] letterKeys = {
                new KeyItem(Character.toString((char) 0x71/*'q'*/), resourcesManager.findSprite("q_key")),
                new KeyItem(Character.toString((char) 0x77/*'w'*/), resourcesManager.findSprite("w_key")),
                new KeyItem(Character.toString((char) 0x65/*'e'*/), resourcesManager.findSprite("e_key")),
                new KeyItem(Character.toString((char) 0x72/*'r'*/), resourcesManager.findSprite("r_key")),
                new KeyItem(Character.toString((char) 0x74/*'t'*/), resourcesManager.findSprite("t_key")),
                new KeyItem(Character.toString((char) 0x79/*'y'*/), resourcesManager.findSprite("y_key")),
                new KeyItem(Character.toString((char) 0x75/*'u'*/), resourcesManager.findSprite("u_key")),
                new KeyItem(Character.toString((char) 0x69/*'i'*/), resourcesManager.findSprite("i_key")),
                new KeyItem(Character.toString((char) 0x6f/*'o'*/), resourcesManager.findSprite("o_key")),
                new KeyItem(Character.toString((char) 0x70/*'p'*/), resourcesManager.findSprite("p_key")),
                new KeyItem(Character.toString((char) 0x61/*'a'*/), resourcesManager.findSprite("a_key")),
                new KeyItem(Character.toString((char) 0x73/*'s'*/), resourcesManager.findSprite("s_key")),
                new KeyItem(Character.toString((char) 0x64/*'d'*/), resourcesManager.findSprite("d_key")),
                new KeyItem(Character.toString((char) 0x66/*'f'*/), resourcesManager.findSprite("f_key")),
                new KeyItem(Character.toString((char) 0x67/*'g'*/), resourcesManager.findSprite("g_key")),
                new KeyItem(Character.toString((char) 0x68/*'h'*/), resourcesManager.findSprite("h_key")),
                new KeyItem(Character.toString((char) 0x6a/*'j'*/), resourcesManager.findSprite("j_key")),
                new KeyItem(Character.toString((char) 0x6b/*'k'*/), resourcesManager.findSprite("k_key")),
                new KeyItem(Character.toString((char) 0x6c/*'l'*/), resourcesManager.findSprite("l_key")),
                new KeyItem("/", resourcesManager.findSprite("slash_key")),
                new KeyItem(":", resourcesManager.findSprite("colon_key")),
                new KeyItem(Character.toString((char) 0x7a/*'z'*/), resourcesManager.findSprite("z_key")),
                new KeyItem(Character.toString((char) 0x78/*'x'*/), resourcesManager.findSprite("x_key")),
                new KeyItem(Character.toString((char) 0x63/*'c'*/), resourcesManager.findSprite("c_key")),
                new KeyItem(Character.toString((char) 0x76/*'v'*/), resourcesManager.findSprite("v_key")),
                new KeyItem(Character.toString((char) 0x62/*'b'*/), resourcesManager.findSprite("b_key")),
                new KeyItem(Character.toString((char) 0x6e/*'n'*/), resourcesManager.findSprite("n_key")),
                new KeyItem(Character.toString((char) 0x6d/*'m'*/), resourcesManager.findSprite("m_key")),
                new KeyItem(";", resourcesManager.findSprite("semicolon_key")),
                new KeyItem("backspace", resourcesManager.findSprite("backspace_key")),
                new KeyItem("clear", resourcesManager.findSprite("clear_key")),
                new KeyItem("switchLanguage", resourcesManager.findSprite("switch_language_key")),
                new KeyItem("'", resourcesManager.findSprite("apostrophe_key")),
                new KeyItem(",", resourcesManager.findSprite("comma_key")),
                new KeyItem(" ", resourcesManager.findSprite("space_key")),
                new KeyItem("\u3002", resourcesManager.findSprite("china_fullstop_key")),
                new KeyItem("?", resourcesManager.findSprite("question_mark_key")),
                new KeyItem("!", resourcesManager.findSprite("exclamation_mark_key")),
                new KeyItem("switchSymbols", resourcesManager.findSprite("switch_key")),
                new KeyItem("enter", resourcesManager.findSprite("enter_key"))
        };

        KeyItem[] symbolKeys = {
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
                new KeyItem(";", resourcesManager.findSprite("semicolon_key")),
                new KeyItem("\\", resourcesManager.findSprite("back_slash_key")),
                new KeyItem(":", resourcesManager.findSprite("colon_key")),
                new KeyItem("'", resourcesManager.findSprite("apostrophe_key")),
                new KeyItem("?", resourcesManager.findSprite("question_mark_key")),
                new KeyItem("£", resourcesManager.findSprite("pound_key")),
                new KeyItem("€", resourcesManager.findSprite("euro_key")),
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
                new KeyItem(",", resourcesManager.findSprite("comma_key")),
                new KeyItem("\u3002", resourcesManager.findSprite("period_key")),
                new KeyItem(" ", resourcesManager.findSprite("space_key")),
                new KeyItem("*", resourcesManager.findSprite("asterix_key")),
                new KeyItem("=", resourcesManager.findSprite("equal_key")),
                new KeyItem("#", resourcesManager.findSprite("sharp_key")),
                new KeyItem("switchLetters", resourcesManager.findSprite("switch_key")),
                new KeyItem("enter", resourcesManager.findSprite("enter_key"))
        };

        KeyboardLayoutFragment eKeyboardFragment = new KeyboardLayoutFragment(resourcesManager);
        // columns is the inherited value of 10.
        eKeyboardFragment.setKeys(letterKeys, columns);
        // Letters go under key 0, which showLayout(0) selects.
        layouts.append(0, eKeyboardFragment);

        KeyboardLayoutFragment sKeyboardFragment = new KeyboardLayoutFragment(resourcesManager);
        sKeyboardFragment.setKeys(symbolKeys, columns);
        // Symbols go under key 2 and key 1 is left unused, so showLayout(1) would hide both
        // layouts. Appending in ascending key order suits SparseArray.append, which is optimised
        // for keys larger than all existing ones.
        layouts.append(2, sKeyboardFragment);
    }
}
