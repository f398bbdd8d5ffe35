/*
 * Tests the shopping list screen under Robolectric, using rows written through DatabaseHandler.
 * stock() seeds ingredients for two recipes, and a fresh ShoppinglistActivity is started after
 * each change so it reads the database again. The assertions compare the rendered cards as lists
 * of visible texts. Clicks on dialogs and popup items are followed by idling the main looper, so
 * their handlers run before the next check. Deleting an item or a list finishes the screen, so
 * those tests check the relaunched activity returned by nextActivity().
 */
package com.welsabex.meatrecipes

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// ShoppinglistActivity with RecyclerShoppinglistAdapter (one card per recipe, its menu) and
// RecyclerShoppinglistSubAdapter (tick, undo, delete). The lists are filled as RecyclerDetailIngredientAdapter does.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ShoppingListTest {

    /**
     * Every test starts as a returning user with premiumuser set to 0; the values are committed
     * before any activity is built.
     */
    @Before
    fun setUp() {
        pastFirstRun()
        setPrefs("premiumuser" to 0)
    }

    /**
     * Runs all tasks already queued on the main looper, such as work posted by click handlers,
     * without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Writes three rows under two recipe ids: 100102 gets two ingredients, so its card holds two
     * lines, and 502 gets one. The expected card lists put Beef stew first although it was added
     * second, so card order does not follow insertion order.
     */
    private fun stock() {
        val db = DatabaseHandler(context())
        db.addIngredient("502", "Spicy pork skewers", "500 g pork neck")
        db.addIngredient("100102", "Beef stew", "2 onions")
        db.addIngredient("100102", "Beef stew", "3 carrots")
    }

    /**
     * Counts only the laid-out children of the list view, which is enough while all cards fit on
     * screen. Each entry is one card's visible texts in tree order, with the recipe title first.
     */
    private fun cards(a: ShoppinglistActivity) = (0 until a.shoppinglist.childCount).map { visibleTexts(a.shoppinglist.getChildAt(it)) }

    /**
     * Depth-first search that returns the first TextView whose text matches exactly, hidden or
     * not. The !! makes the test fail if no view shows that text.
     */
    private fun textView(a: ShoppinglistActivity, text: String): TextView {
        fun find(v: View): TextView? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(a.shoppinglist)!!
    }

    /**
     * Infix and binds tighter than !=, so this masks the flags first and then tests the
     * strike-through bit.
     */
    private fun struck(a: ShoppinglistActivity, text: String) = textView(a, text).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0

    /**
     * Assumes the latest dialog is a platform AlertDialog; which is BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Idling afterwards lets the button's handler finish.
     */
    private fun dialogButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick().also { idle() }

    /** Opens the card's 3-dot menu and picks [title]. */
    private fun menu(a: ShoppinglistActivity, card: Int, title: String) {
        // The popup's content is searched for its ListView, whose adapter items are MenuItems;
        // first() throws if no item has the title. performItemClick passes a null view, so the
        // handler must only use the position.
        a.shoppinglist.getChildAt(card).findViewById<View>(R.id.popupmenu).performClick()
        idle()
        fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
        val popup = list(shadowOf(context() as Application).latestPopupWindow.contentView)!!
        val pos = (0 until popup.adapter.count).first { (popup.adapter.getItem(it) as MenuItem).title == title }
        popup.performItemClick(null, pos, 0)
        idle()
    }

    /**
     * The first launch has an empty database, so only the empty-list text can appear. The second
     * launch after stock() must show both cards and no longer show that text.
     */
    @Test
    fun lists_oneCardPerRecipeWithItsIngredients() {
        val empty = start(ShoppinglistActivity::class.java)
        assertTrue(visibleTexts(empty).contains("Your shopping list is empty"))
        stock()
        val a = start(ShoppinglistActivity::class.java)
        assertEquals(listOf(listOf("Beef stew", "2 onions", "3 carrots"), listOf("Spicy pork skewers", "500 g pork neck")), cards(a))
        assertFalse(visibleTexts(a).contains("Your shopping list is empty"))
    }

    /**
     * The FAB opens the add dialog. A typed item is listed under the personal list card, and its
     * stored title row gets id "1". waitUntil is needed because the list refresh does not happen
     * within the click.
     */
    @Test
    fun addOwnItem_goesToPersonalList() {
        val a = start(ShoppinglistActivity::class.java)
        a.shoppinglistButtonFloat.performClick()
        assertTrue(dialogTexts().contains("Add an ingredient"))
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.ingredient).setText("Sea salt")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(waitUntil { cards(a) == listOf(listOf("Personal shopping list", "Sea salt")) })
        assertEquals("1", DatabaseHandler(a).getIngredientTitles()[0].id)
    }

    /**
     * Confirming with the field left blank must write no title row, and the empty-list text must
     * stay.
     */
    @Test
    fun addOwnItem_emptyIsRefused() {
        val a = start(ShoppinglistActivity::class.java)
        a.shoppinglistButtonFloat.performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, DatabaseHandler(a).getIngredientTitles().size)
        assertTrue(visibleTexts(a).contains("Your shopping list is empty"))
    }

    /**
     * One click strikes an item through. A click on a struck item asks to delete it: No clears the
     * strike, and Yes removes the row and restarts the screen without that item.
     */
    @Test
    fun item_tickUndoAndDelete() {
        stock()
        val a = start(ShoppinglistActivity::class.java)
        clickText(a, "2 onions")
        assertTrue(waitUntil { struck(a, "2 onions") })
        clickText(a, "2 onions")
        assertTrue(dialogTexts().contains("Delete this ingredient?"))
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(waitUntil { !struck(a, "2 onions") })
        clickText(a, "2 onions")
        // The result is not asserted here; the next click relies on the item being struck again so
        // the delete dialog opens.
        waitUntil { struck(a, "2 onions") }
        clickText(a, "2 onions")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
        val again = nextActivity() as ShoppinglistActivity
        assertEquals(listOf(listOf("Beef stew", "3 carrots"), listOf("Spicy pork skewers", "500 g pork neck")), cards(again))
        // added again later, the item is not bought yet
        DatabaseHandler(context()).addIngredient("100102", "Beef stew", "2 onions")
        assertFalse(struck(start(ShoppinglistActivity::class.java), "2 onions"))
    }

    /**
     * Card 0 (Beef stew, id 100102) opens DetailActivity with id, lang and title extras. Card 1
     * (id 502) opens MyRecipeDetailActivity with frompage set to home.
     */
    @Test
    fun menu_viewOpensTheRecipe() {
        stock()
        val a = start(ShoppinglistActivity::class.java)
        menu(a, 0, "View")
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("http://203.0.113.10/~appuser/meatrecipes/commoncodes/searchdetails4.php?id=100102&lang=en", detail.getStringExtra("url"))
        assertEquals(listOf("100102", "en", "Beef stew"), listOf("id", "lang", "pageTitle").map { detail.getStringExtra(it) })
        menu(a, 1, "View")
        val mine = shadowOf(a).nextStartedActivity
        assertEquals(MyRecipeDetailActivity::class.java.name, mine.component!!.className)
        assertEquals("http://203.0.113.10/~appuser/meatrecipes/commoncodes/myrecipedetail2.php?id=502", mine.getStringExtra("url"))
        assertEquals(listOf("502", "Spicy pork skewers", "home"), listOf("id", "pageTitle", "frompage").map { mine.getStringExtra(it) })
    }

    /**
     * Share wraps a send intent in a chooser. The text is the title, an underline, and each
     * ingredient separated by blank lines, followed by a footer. Only the prefix up to the store
     * link's id= is compared.
     */
    @Test
    fun menu_shareSendsTheList() {
        stock()
        val a = start(ShoppinglistActivity::class.java)
        menu(a, 0, "Share")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Beef stew\n_________\n\n2 onions\n\n3 carrots\n\n\n\nMade with Meat Recipes\nhttps://play.google.com/store/apps/details?id="))
    }

    /**
     * Delete removes the whole recipe card, finishes the screen, and the relaunched screen shows
     * only the remaining recipe.
     */
    @Test
    fun menu_deleteRemovesTheList() {
        stock()
        val a = start(ShoppinglistActivity::class.java)
        menu(a, 0, "Delete")
        assertTrue(a.isFinishing)
        assertEquals(listOf(listOf("Spicy pork skewers", "500 g pork neck")), cards(nextActivity() as ShoppinglistActivity))
    }
}
