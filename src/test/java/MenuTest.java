/*
 * Walks the menus as on a first start, each method beginning where the previous one left the
 * selection, which is why several end by pressing UP. It covers the language form, the sound
 * question, the title screen, the main menu, options, help, about and exit. Record 0 is checked
 * after each change, and a new MainMenuScreen checks that the stored values load back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, in the order a player meets them on a first start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends MidletTest {

    @Test
    public void a_languageChoiceReloadsTextsAndIsStored() throws Exception {
        // The first start opens on the language form; its second row is language 1, whose text 35
        // is its own name.
        press(DOWN);
        assertEquals(1, game().activeForm.selectedIndex);
        press(SELECT);
        assertEquals(1, GameBase.language);
        assertEquals("Cesky", GameBase.texts[0][35]);
        byte[] settings = Platform.readRecord(0);
        // The language is stored in record 0, just past the settings data.
        assertEquals(1, settings[GameBase.settingsData.length]);
    }

    @Test
    public void b_soundQuestionSetsTheSoundOption() throws Exception {
        Form question = game().activeForm;
        // The question form carries flag 0x1000. Option 2 stays 0 until the left soft key sets it
        // to 1 and opens the main form.
        assertTrue((question.flags & 0x1000) != 0);
        assertEquals(0, GameBase.getOption(2));
        press(SOFT_LEFT);
        assertEquals(1, GameBase.getOption(2));
        assertSame(game().mainForm, game().activeForm);
    }

    @Test
    public void c_titleScreenShowsTheDemoTextFirstAndSelectLeavesIt() throws Exception {
        // demoIntroFrames counts the title's frames down to 0.
        assertTrue(game().demoIntroFrames > 0);
        waitFor("the end of the demo text", () -> game().demoIntroFrames == 0);
        // Keys other than select are ignored while the title covers the menu.
        press(DOWN);
        assertEquals(0, game().mainForm.selectedIndex);
        press(SELECT);
        press(DOWN);
        assertEquals(1, game().mainForm.selectedIndex);
        // Returns the selection to row 0 for the next method.
        press(UP);
    }

    @Test
    public void d_mainMenuListsItsItemsAndTheRightSoftKeyAsksToExit() throws Exception {
        Form menu = game().mainForm;
        String[] t = GameBase.texts[0];
        // The rows are texts 0, 17, 1, 2 and 3 of table 0.
        assertArrayEquals(new String[] {t[0], t[17], t[1], t[2], t[3]},
                new String[] {row(menu, 0), row(menu, 1), row(menu, 2), row(menu, 3), row(menu, 4)});
        assertEquals(5, menu.items.size());
        // The first press asks with text 9; the second declines and returns to the menu.
        press(SOFT_RIGHT);
        assertEquals(t[9], row(game().activeForm, 0));
        press(SOFT_RIGHT);
        assertSame(menu, game().activeForm);
    }

    @Test
    public void e_optionsChangeSoundAndLanguageAndBackStoresThem() throws Exception {
        press(DOWN);
        press(SELECT);
        Form options = game().activeForm;
        assertEquals(2, options.items.size());
        // LEFT on the first item sets option 2 to 0. On the second item it picks language 0, which
        // reloads the texts, the soft key's label included.
        press(LEFT);
        assertEquals(0, GameBase.getOption(2));
        press(DOWN);
        press(LEFT);
        assertEquals(0, GameBase.language);
        assertEquals("English", GameBase.texts[0][35]);
        assertEquals("Back", options.rightCommand.getText());
        press(RIGHT);
        assertEquals("Cesky", GameBase.texts[0][35]);
        assertEquals("Zpet", options.rightCommand.getText());
        press(SOFT_RIGHT);
        assertSame(game().mainForm, game().activeForm);
        byte[] settings = Platform.readRecord(0);
        // Option 2 is stored as byte 2 of record 0, and the language byte stays at
        // settingsData.length.
        assertEquals(0, settings[2]);
        assertEquals(1, settings[GameBase.settingsData.length]);
        press(UP);
    }

    @Test
    public void f_helpScrollsAndGoesBack() throws Exception {
        // Two DOWNs reach help on row 2. Its items outnumber its rows and none is selectable, so
        // DOWN scrolls the form.
        press(DOWN);
        press(DOWN);
        press(SELECT);
        Form help = game().activeForm;
        assertTrue(help.items.size() > help.rows);
        assertNull(help.selectedItem);
        press(DOWN);
        assertEquals(1, help.firstVisible);
        press(UP);
        assertEquals(0, help.firstVisible);
        press(SOFT_RIGHT);
        assertSame(game().mainForm, game().activeForm);
    }

    @Test
    public void g_aboutShowsDemoHeaderCreditsAndVersionLabel() throws Exception {
        // Help left the selection on row 2, so one DOWN reaches about.
        press(DOWN);
        press(SELECT);
        Form about = game().activeForm;
        assertEquals("DEMO", row(about, 0));
        String all = "";
        for (int i = 0; i < about.items.size(); i++) {
            all += row(about, i) + " ";
        }
        assertTrue(all.contains(GameBase.texts[0][22]));
        // Only the first wrapped row of the credit text is matched, wrapped to the form's own
        // width.
        assertTrue(all.contains(Form.wrapText(GameBase.texts[7][0], about.contentWidth, 1)[0]));
        press(SOFT_RIGHT);
        assertSame(game().mainForm, game().activeForm);
    }

    @Test
    public void h_exitShowsTheDemoTextThenQuitEndsTheMidlet() throws Exception {
        // One DOWN reaches exit on row 4; its left soft key shows the demo text before quitting.
        press(DOWN);
        press(SELECT);
        press(SOFT_LEFT);
        assertEquals(Form.wrapText(GameBase.texts[8][1], game().activeForm.contentWidth, 1)[0],
                row(game().activeForm, 0));
        // GameCanvas must not reach state 1 until the right soft key is pressed.
        assertFalse(GameCanvas.getState() == 1);
        press(SOFT_RIGHT);
        assertEquals(1, GameCanvas.getState());
    }

    @Test
    public void i_settingsAndLanguageSurviveARestart() {
        // These changes are made only in memory; the new MainMenuScreen must load the stored
        // language 1 and option 2 as 0 instead.
        GameBase.language = 0;
        GameBase.setOption(2, 1);
        GameBase restarted = new MainMenuScreen();
        assertFalse(restarted.freshInstall);
        assertEquals(1, GameBase.language);
        assertEquals(0, GameBase.getOption(2));
    }
}
