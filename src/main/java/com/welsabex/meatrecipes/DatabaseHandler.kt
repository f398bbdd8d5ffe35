/*
 * Keeps a recipe app's local data in one SQLite database with six tables: favourite recipes,
 * shopping-list ingredients, cached responses keyed by URL, bookmarked video stories, past search
 * texts and a list of text entries. Each public method gets the writable database from
 * SQLiteOpenHelper and runs one insert, delete, update, count or query. Query methods map cursor
 * rows into data objects, and most methods close the database before returning. Count methods let
 * callers check for an entry before adding, reading or deleting it. addNewData runs that check for
 * the cache itself and throws if the URL is already stored.
 */
package com.welsabex.meatrecipes

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Passing DATABASE_NAME and DATABASE_VERSION lets SQLiteOpenHelper call onCreate when the database
 * file is first created. It calls onUpgrade when the stored version is lower than
 * DATABASE_VERSION.
 */
class DatabaseHandler(context: Context): SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        /**
         * Raising this number makes the helper call onUpgrade on existing installs the next time
         * the database is opened.
         */
        private const val DATABASE_VERSION = 5
        private const val DATABASE_NAME = "recipebase"
        private const val TABLE_Recipe = "recipe"
        private const val TABLE_Shoppinglist = "shoppinglist"
        private const val TABLE_Offlinestore = "offlinestore"
        private const val TABLE_Kitchenstories = "kitchenstories"
        private const val TABLE_Searches = "searches"
        private const val TABLE_Crosstext = "crosstext"
        /**
         * Several tables name their key column "id", so KEY_ID, KEY_ID2, KEY_ID4, KEY_ID5 and
         * KEY_ID6 all hold the same string. The table a query names decides which column is meant.
         */
        private const val KEY_ID = "id"
        private const val KEY_NAME = "name"
        /**
         * These two author columns exist only in the kitchenstories table, even though they are
         * declared beside the recipe keys.
         */
        private const val KEY_AUTHER4 = "auther"
        private const val KEY_AUTHERIMG4 = "autherimg"
        private const val KEY_IMG = "imageurl"
        private const val KEY_DUR = "duration"
        private const val KEY_ING = "ingrediants"
        private const val KEY_DIR = "directions"
        private const val KEY_SER = "servings"
        private const val KEY_CAL = "calory"
        private const val KEY_NUT = "nutfacts"
        /**
         * sid is declared INTEGER PRIMARY KEY, which SQLite treats as the rowid. It is filled in
         * automatically when an insert omits it, as addIngredient does.
         */
        private const val KEY_SID2 = "sid"
        private const val KEY_ING2 = "ingrediant"
        private const val KEY_NAME2 = "name"
        private const val KEY_ID2 = "id"
        private const val KEY_URL3 = "url"
        private const val KEY_RESPONSE3 = "response"
        private const val KEY_ID4 = "id"
        private const val KEY_STORYURL4 = "storyurl"
        private const val KEY_STORYIMGURL4 = "storyimgurl"
        private const val KEY_STORYTITLE4 = "storytitle"
        private const val KEY_STORYDESC4 = "storydesc"
        private const val KEY_ID5 = "id"
        private const val KEY_SEARCHES5 = "searchtext"
        private const val KEY_ID6 = "id"
        private const val KEY_NAME6 = "name"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The recipe table has no primary key or unique constraint, so the same id can be inserted
        // more than once. Rows are ordered only by SQLite's implicit rowid.
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_Recipe($KEY_ID INTEGER,$KEY_NAME TEXT,$KEY_IMG TEXT,$KEY_DUR TEXT," +
                "$KEY_ING TEXT,$KEY_DIR TEXT,$KEY_SER TEXT,$KEY_CAL TEXT,$KEY_NUT TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_Shoppinglist($KEY_SID2 INTEGER PRIMARY KEY,$KEY_ID2 TEXT,$KEY_NAME2 TEXT,$KEY_ING2 TEXT )")
        // Nothing here makes url unique. Keeping one row per URL depends on callers, for example
        // addNewData.
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_Offlinestore($KEY_URL3 TEXT,$KEY_RESPONSE3 TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_Kitchenstories($KEY_ID4 INTEGER PRIMARY KEY,$KEY_STORYURL4 TEXT,$KEY_STORYIMGURL4 TEXT" +
                ",$KEY_AUTHER4 TEXT,$KEY_AUTHERIMG4 TEXT,$KEY_STORYTITLE4 TEXT,$KEY_STORYDESC4 TEXT )")
        // The UNIQUE constraint makes a second insert of the same search text fail.
        // SQLiteDatabase.insert reports that failure by returning -1 rather than throwing.
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_Searches($KEY_ID5 INTEGER PRIMARY KEY,$KEY_SEARCHES5 TEXT UNIQUE)")
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_Crosstext($KEY_ID6 INTEGER PRIMARY KEY,$KEY_NAME6 TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Every statement in onCreate uses IF NOT EXISTS, so this only creates tables missing from
        // the older schema. Tables already present keep their old columns and their rows.
        onCreate(db)
    }

    /**
     * Every value except id goes into a TEXT column, so numbers such as servings or calories are
     * stored as strings.
     */
    fun addFavoriteRecipe(id: Int, recipename: String, imageurl: String, duration: String, ingredient: String, directions: String,
                          servings: String, calory: String, nutriinfo: String){
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(KEY_ID, id)
        contentValues.put(KEY_NAME, recipename)
        contentValues.put(KEY_IMG, imageurl)
        contentValues.put(KEY_DUR, duration)
        contentValues.put(KEY_ING, ingredient)
        contentValues.put(KEY_DIR, directions)
        contentValues.put(KEY_SER, servings)
        contentValues.put(KEY_CAL, calory)
        contentValues.put(KEY_NUT, nutriinfo)
        // The new rowid, or -1 on failure, is returned by insert and not used here.
        db.insert(TABLE_Recipe, null, contentValues)
        db.close()
    }
    fun getFavoriteRecipe(id: Int): RecipeData {
        val db = this.writableDatabase
        // id is an Int, so interpolating it only ever adds digits, or a leading minus sign, to the
        // query.
        val selectQuery = "SELECT * FROM $TABLE_Recipe WHERE $KEY_ID = $id"
        val cursor: Cursor? = db.rawQuery(selectQuery, null)
        // Precondition: at least one row must have this id. If none does, the cursor stays before
        // the first row and the getString calls below throw. getFavoriteCount tells whether a row
        // exists, and with duplicate ids the first row returned is used.
        cursor?.moveToFirst()
        // Columns are read by position in CREATE TABLE order, from 0 for id to 8 for nutfacts. The
        // INTEGER id is read as text and converted back with toInt.
        val recipeid = cursor!!.getString(0).toInt()
        val recipename = cursor.getString(1)
        val recipeimg = cursor.getString(2)
        val cookingduration = cursor.getString(3)
        val ingrediants = cursor.getString(4)
        val directions = cursor.getString(5)
        val servings = cursor.getString(6)
        val calory = cursor.getString(7)
        val nutrifacts = cursor.getString(8)
        val favoriterecipe = RecipeData(recipeid,recipename,recipeimg,cookingduration,ingrediants,directions,servings,calory,nutrifacts)
        cursor.close()
        db.close()
        return favoriterecipe
    }
    fun getAllFavoriteRecipes(): ArrayList<RecipeData> {
        val db = this.writableDatabase
        // rowid DESC puts the most recently inserted favourite first.
        val selectQuery = "SELECT * FROM $TABLE_Recipe ORDER BY rowid DESC"
        val cursor: Cursor? = db.rawQuery(selectQuery, null)
        val favoriterecipes = ArrayList<RecipeData>()
        // moveToFirst returns false on an empty table, so the loop is skipped and an empty list is
        // returned.
        if (cursor!!.moveToFirst()) {
            do {
                val recipeid = cursor.getString(0).toInt()
                val recipename = cursor.getString(1)
                val recipeimg = cursor.getString(2)
                val cookingduration = cursor.getString(3)
                val ingrediants = cursor.getString(4)
                val directions = cursor.getString(5)
                val servings = cursor.getString(6)
                val calory = cursor.getString(7)
                val nutrifacts = cursor.getString(8)
                val favoriterecipe = RecipeData(recipeid,recipename,recipeimg,cookingduration,ingrediants,directions,servings,calory,nutrifacts)
                favoriterecipes.add(favoriterecipe)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return favoriterecipes
    }
    fun deleteFavoriteRecipe(id :Int){
        val db = this.writableDatabase
        // Every row with this id is deleted, including any duplicates.
        db.delete(TABLE_Recipe, "$KEY_ID = ?", arrayOf(id.toString()))
        db.close()
    }
    fun getAllFavoritesCount(): Int {
        val db = this.writableDatabase
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds even on an empty table
        // and the result is then 0.
        val allCountQuery = "SELECT COUNT (*) FROM $TABLE_Recipe"
        val cursor: Cursor? = db.rawQuery(allCountQuery, null)
        cursor!!.moveToFirst()
        val Count = cursor.getInt(0)
        cursor.close()
        return Count
    }
    fun getFavoriteCount(id: Int): Int {
        val db = this.writableDatabase
        // 0 means the recipe is not stored, and values above 1 mean it was inserted more than
        // once.
        val allCountQuery = "SELECT COUNT (*) FROM $TABLE_Recipe WHERE $KEY_ID = $id"
        val cursor: Cursor? = db.rawQuery(allCountQuery, null)
        cursor!!.moveToFirst()
        val Count = cursor.getInt(0)
        cursor.close()
        return Count
    }

    fun addOfflinestore(url: String, response: String){
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(KEY_URL3, url)
        contentValues.put(KEY_RESPONSE3, response)
        db.insert(TABLE_Offlinestore, null, contentValues)
        db.close()
    }
    fun getResponseOfflinestore(url: String): String {
        val db = this.writableDatabase
        // Single quotes in the URL are doubled so the text stays inside the SQL string literal, so
        // it's becomes 'it''s'. The same precondition as getFavoriteRecipe applies: a row must
        // exist, which responseCountOfflinestore can check.
        val selectQuery = "SELECT $KEY_RESPONSE3 FROM $TABLE_Offlinestore WHERE $KEY_URL3= '${url.replace("'","''")}'"
        val cursor: Cursor? = db.rawQuery(selectQuery, null)
        cursor?.moveToFirst()
        val response = cursor!!.getString(0)
        cursor.close()
        db.close()
        return response
    }
    fun deleteResponseOfflinestore(url :String){
        val db = this.writableDatabase
        // delete and update pass the URL as a bound argument, so no quote doubling is done here.
        db.delete(TABLE_Offlinestore, "$KEY_URL3 = ?", arrayOf(url))
        db.close()
    }
    fun responseCountOfflinestore(url: String): Int {
        val db = this.writableDatabase
        val allCountQuery = "SELECT COUNT (*) FROM $TABLE_Offlinestore WHERE $KEY_URL3= '${url.replace("'","''")}'"
        val cursor: Cursor? = db.rawQuery(allCountQuery, null)
        cursor!!.moveToFirst()
        val Count = cursor.getInt(0)
        cursor.close()
        return Count
    }
    fun updateResponseOfflinestore(url: String, response: String){
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(KEY_RESPONSE3, response)
        // Every row with this URL is changed. If none exists, nothing is inserted and update
        // returns 0.
        db.update(TABLE_Offlinestore, contentValues, "$KEY_URL3 = ?", arrayOf(url))
        db.close()
    }
    fun addNewData(url: String, response: String){
        // check throws IllegalStateException with this message when the count is not 0, so a
        // second call with the same URL throws instead of adding a duplicate row.
        check(responseCountOfflinestore(url) == 0) { "$url is already stored" }
        addOfflinestore(url, response)
    }

    /**
     * The recipe id is stored as TEXT here, so getIngredients and the delete methods must be given
     * the same string form to match.
     */
    fun addIngredient(id: String, recipename: String, ingredient: String){
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(KEY_ID2, id)
        contentValues.put(KEY_NAME2, recipename)
        contentValues.put(KEY_ING2, ingredient)
        db.insert(TABLE_Shoppinglist, null, contentValues)
        db.close()
    }
    fun getIngredientTitles(): ArrayList<ItemShoppinglistTitleData> {
        val db = this.writableDatabase
        // Each recipe's id and name pair is returned once, ordered by sid descending, so recipes
        // whose ingredients were added later come first.
        val selectQuery = "SELECT DISTINCT $KEY_ID2,$KEY_NAME2 FROM $TABLE_Shoppinglist ORDER BY $KEY_SID2 DESC"
        val cursor: Cursor? = db.rawQuery(selectQuery, null)
        val shopingtitles = ArrayList<ItemShoppinglistTitleData>()
        if (cursor!!.moveToFirst()) {
            do {
                val id = cursor.getString(0)
                val title = cursor.getString(1)
                shopingtitles.add(ItemShoppinglistTitleData(id,title))
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return shopingtitles
    }
    fun getIngredients(id: String): ArrayList<ItemShoppinglistIngredientData> {
        val db = this.writableDatabase
        // id is bound as an argument rather than built into the SQL text.
        val selectQuery = "SELECT $KEY_SID2,$KEY_ING2 FROM $TABLE_Shoppinglist WHERE $KEY_ID2= ?"
        val cursor: Cursor? = db.rawQuery(selectQuery, arrayOf(id))
        val shopingrecipes = ArrayList<ItemShoppinglistIngredientData>()
        if (cursor!!.moveToFirst()) {
            do {
                // sid identifies one ingredient row; it is read as text and converted back to Int
                // for the item.
                val sid = cursor.getString(0).toInt()
                val ingredientname = cursor.getString(1)
                val shopingrecipe = ItemShoppinglistIngredientData(sid, ingredientname)
                shopingrecipes.add(shopingrecipe)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return shopingrecipes
    }
    fun deleteRecipeIngredients(id :String){
        val db = this.writableDatabase
        db.delete(TABLE_Shoppinglist, "$KEY_ID2 = ?", arrayOf(id))
        db.close()
    }
    /**
     * This matches on ingredient text alone, so the ingredient is removed from the lists of every
     * recipe that has it.
     */
    fun deleteIngredientwithingname(ingredient :String){
        val db = this.writableDatabase
        db.delete(TABLE_Shoppinglist, "$KEY_ING2 = ?", arrayOf(ingredient))
        db.close()
    }
    /**
     * Only rows matching both the recipe id and the ingredient text are removed.
     */
    fun deleteIngredientwithidandingname(id :String, ingredient :String){
        val db = this.writableDatabase
        db.delete(TABLE_Shoppinglist, "$KEY_ID2 = ? AND $KEY_ING2 = ?", arrayOf(id, ingredient))
        db.close()
    }
    fun ingredientCount(id: String, ingredient: String): Int {
        val db = this.writableDatabase
        // Both values have their single quotes doubled. A nonzero count means that recipe already
        // has this ingredient in the list.
        val allCountQuery = "SELECT COUNT (*) FROM $TABLE_Shoppinglist WHERE $KEY_ID2= '${id.replace("'","''")}' " +
                "AND $KEY_ING2= '${ingredient.replace("'","''")}'"
        val cursor: Cursor? = db.rawQuery(allCountQuery, null)
        cursor!!.moveToFirst()
        val Count = cursor.getInt(0)
        cursor.close()
        return Count
    }

    /**
     * The id is assigned automatically and the text has no unique constraint, so the same text can
     * be added more than once. countCrosstext reports how many copies exist, and deleteCrosstext
     * removes all of them.
     */
    fun addCrosstext(text: String){
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(KEY_NAME6, text)
        db.insert(TABLE_Crosstext, null, contentValues)
        db.close()
    }
    fun deleteCrosstext(text: String){
        val db = this.writableDatabase
        db.delete(TABLE_Crosstext, "$KEY_NAME6 = ?", arrayOf(text))
        db.close()
    }
    fun countCrosstext(text: String): Int {
        val db = this.writableDatabase
        val allCountQuery = "SELECT COUNT (*) FROM $TABLE_Crosstext WHERE $KEY_NAME6 = '${text.replace("'","''")}'"
        val cursor: Cursor? = db.rawQuery(allCountQuery, null)
        cursor!!.moveToFirst()
        val Count = cursor.getInt(0)
        cursor.close()
        return Count
    }

    fun addVideoBookmark(storyurl: String, storyimgurl: String, auther: String, autherimg: String, storytitle: String, storydesc: String){
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(KEY_STORYURL4, storyurl)
        contentValues.put(KEY_STORYIMGURL4, storyimgurl)
        contentValues.put(KEY_AUTHER4, auther)
        contentValues.put(KEY_AUTHERIMG4, autherimg)
        contentValues.put(KEY_STORYTITLE4, storytitle)
        contentValues.put(KEY_STORYDESC4, storydesc)
        db.insert(TABLE_Kitchenstories, null, contentValues)
        db.close()
    }
    fun getAllVideoBookmarks(): ArrayList<ItemVideoData> {
        val db = this.writableDatabase
        // Columns are selected in a different order from the table definition: url, image url,
        // title, description, author, author image. The cursor indexes below follow this order,
        // which is also the order of the ItemVideoData constructor arguments.
        val selectQuery = "SELECT $KEY_STORYURL4,$KEY_STORYIMGURL4,$KEY_STORYTITLE4,$KEY_STORYDESC4,$KEY_AUTHER4,$KEY_AUTHERIMG4 " +
                "FROM $TABLE_Kitchenstories ORDER BY $KEY_ID4 DESC"
        val cursor: Cursor? = db.rawQuery(selectQuery, null)
        val videostories = ArrayList<ItemVideoData>()
        if (cursor!!.moveToFirst()) {
            do {
                val storyurl = cursor.getString(0)
                val storyimgurl = cursor.getString(1)
                val storytitle = cursor.getString(2)
                val storydesc = cursor.getString(3)
                val auther = cursor.getString(4)
                val autherimg = cursor.getString(5)
                val story = ItemVideoData(storyurl, storyimgurl, storytitle, storydesc, auther, autherimg)
                videostories.add(story)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return videostories
    }
    fun getVideoBookmarksCount(storyurl: String): Int {
        val db = this.writableDatabase
        // A bookmark is identified by its story URL. This count and deleteVideoBookmark both match
        // on it.
        val allCountQuery = "SELECT COUNT (*) FROM $TABLE_Kitchenstories WHERE $KEY_STORYURL4 = '${storyurl.replace("'","''")}'"
        val cursor: Cursor? = db.rawQuery(allCountQuery, null)
        cursor!!.moveToFirst()
        val Count = cursor.getInt(0)
        cursor.close()
        return Count
    }
    fun deleteVideoBookmark(storyurl: String){
        val db = this.writableDatabase
        db.delete(TABLE_Kitchenstories, "$KEY_STORYURL4 = ?", arrayOf(storyurl))
        db.close()
    }

    fun addSearch(search: String){
        val db = this.writableDatabase
        val contentValues = ContentValues()
        contentValues.put(KEY_SEARCHES5, search)
        // Under the UNIQUE constraint a repeated search text is not stored again. getSearchCount
        // lets callers check first.
        db.insert(TABLE_Searches, null, contentValues)
        db.close()
    }
    fun getSearchCount(search: String): Int {
        val escapedSearch = search.replace("'", "''")
        val db = this.writableDatabase
        val allCountQuery = "SELECT COUNT (*) FROM $TABLE_Searches WHERE $KEY_SEARCHES5 = '$escapedSearch'"
        val cursor: Cursor? = db.rawQuery(allCountQuery, null)
        cursor!!.moveToFirst()
        val Count = cursor.getInt(0)
        cursor.close()
        return Count
    }
    fun getSearchqueries(searchtext: String): ArrayList<ItemSearchSuggestionData> {
        val searty = searchtext.replace("'", "''")
        val db = this.writableDatabase
        val selectQuery: String
        // Empty input returns the five most recent searches, newest first by id. LIMIT 0,5 means
        // an offset of 0 and at most 5 rows.
        if (searty == ""){
            selectQuery = "SELECT $KEY_SEARCHES5 FROM $TABLE_Searches ORDER BY $KEY_ID5 DESC LIMIT 0,5"
        }else{
            // Otherwise this is a prefix match on the escaped text followed by %, sorted
            // alphabetically and capped at five rows. For example, ch matches chicken curry, and
            // Chili too, because SQLite's LIKE ignores case for ASCII letters by default. Any % or
            // _ in the input also acts as a LIKE wildcard.
            selectQuery = "SELECT $KEY_SEARCHES5 FROM $TABLE_Searches WHERE $KEY_SEARCHES5 LIKE '${searty}%' " +
                    "ORDER BY $KEY_SEARCHES5 ASC LIMIT 0,5"
        }
        val cursor: Cursor? = db.rawQuery(selectQuery, null)
        val querielist = ArrayList<ItemSearchSuggestionData>()
        if (cursor!!.moveToFirst()) {
            do {
                val searchtxt = cursor.getString(0)
                val item = ItemSearchSuggestionData(searchtxt)
                querielist.add(item)
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return querielist
    }

    fun droptables(){
        val db = this.writableDatabase
        // Only rows are removed; all six tables and their definitions remain, so the helper can
        // keep using them without running onCreate again.
        db.execSQL("DELETE FROM $TABLE_Recipe")
        db.execSQL("DELETE FROM $TABLE_Shoppinglist")
        db.execSQL("DELETE FROM $TABLE_Offlinestore")
        db.execSQL("DELETE FROM $TABLE_Kitchenstories")
        db.execSQL("DELETE FROM $TABLE_Searches")
        db.execSQL("DELETE FROM $TABLE_Crosstext")
        db.close()
    }
}
