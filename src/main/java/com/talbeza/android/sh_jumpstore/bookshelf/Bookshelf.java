/*
 * Represents one bookshelf: its identity, name, description, type and sort settings, plus a
 * ShelfBookInfoArray that holds the shelf's book IDs and their selection state. Most list
 * operations pass straight through to that array. Reads and writes of the stored book list go
 * through the BookshelfDB held in database, so that field must be set before queryBooks,
 * saveBooks, updateBooks or mergeBooks is called. The nested enums give sort keys, shelf kinds and
 * sort direction, each with an indexOf helper that returns a value's position in values().
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import com.talbeza.android.sh_jumpstore.common.ContentsInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Bookshelf {
    public UUID uuid;
    public String name;
    public String description;
    public SortType sortType;
    public ShelfType shelfType;
    public SortOrder sortOrder;
    public BookshelfDB database = null;
    /**
     * Changed only through setModified or the copy constructor; BookshelfListAdapter flips it from
     * its check icon, and BookshelfArray counts and clears it.
     */
    public boolean modified = false;
    public boolean readOnly = false;
    
    /**
     * Each shelf owns its own array unless shareBookInfo makes two shelves point at the same
     * instance.
     */
    public ShelfBookInfoArray bookInfoArray;
    
    //Bookshelf オブジェクト生成のためのコンストラクタ
    public Bookshelf(final String uuidString,
                    final String name,
                    final String description,
                    final SortType sortType,
                    final ShelfType type,
                    final boolean readOnly,
                    final BookshelfDB database,
                    final SortOrder sortOrder) {

        // Delegates to the seven-argument constructor, which leaves readOnly false, and then
        // overrides it.
        this(uuidString, name, description, sortType, type, database, sortOrder);
        this.readOnly = readOnly;
    }

    /**
     * @param uuidString                uuid 未定の場合 null を指定すると、
     *                                  内部で UUID.randomUUID() を呼んで Bookshelf.uuid に保存する
     * @param name                      Shelf の名称
     * @param description               Shelf の説明文
     */
    public Bookshelf(final String uuidString,
                     final String name,
                     final String description,
                     final SortType sortType,
                     final ShelfType type,
                     final BookshelfDB database,
                     final SortOrder sortOrder) {
        if (uuidString == null) {
            this.uuid = UUID.randomUUID();
        } else {
            // A malformed string makes UUID.fromString throw IllegalArgumentException, so no shelf
            // is built with a bad id.
            this.uuid = UUID.fromString(uuidString);
        }
        this.name = name;
        this.description = description;
        this.sortType = sortType;
        this.shelfType = type;
        
        // LocalDB書き込み用Utilを保持
        this.database = database;
        // Every new shelf starts with an empty ID list; books are loaded later through updateBooks
        // or refreshBooks.
        this.bookInfoArray = new ShelfBookInfoArray(new ArrayList<String>());
        
        // ソートの昇順・降順のフラグ
        this.sortOrder = sortOrder;
    }
    
    public Bookshelf(Bookshelf shelf) {
        // Goes through the readOnly constructor so that flag is copied too; that constructor
        // creates a fresh empty array, which is replaced below.
        this(shelf.uuid.toString(), 
            shelf.name, 
            shelf.description, 
            shelf.sortType, 
            shelf.shelfType, 
            shelf.readOnly,
            shelf.database,
            shelf.sortOrder);
        
        // Wraps the source's array in a new ShelfBookInfoArray, so unlike shareBookInfo the copy
        // holds its own array object; modified is copied last because the constructors reset it to
        // false.
        this.bookInfoArray = new ShelfBookInfoArray(shelf.bookInfoArray);
        this.modified = shelf.modified;
    }
    
    /**
     * Shelf 名
     * @param name String
     */
    public void setName(String name) { this.name = name; }
    
    /**
     * Shelf に含める書籍 ID リストの getter
     */
    public ArrayList<String> getBookList() { return bookInfoArray.getSelectedIds(); }
    
    /**
     * Shelf に含める書籍の ID 個数の getter
     */
    public int getCount() { return bookInfoArray.getSelectedCount(); }
    
    /**
     * Shelf の uuid を文字列で返す
     */
    public String getUuidString() {
    	return uuid.toString();
    }
    
    /**
     * Shelf の名称を返す
     */
    public String getName() {
    	return name;
    }
    
    /**
     * Shelf の種別を返す
     */
    public ShelfType getShelfType() {
    	return shelfType;
    }
    
    /**
     * Shelf の並び順を返す
     */
    public SortOrder getSortOrder() {
    	return sortOrder;
    }

    /**
     * Shelf のソート種別を返す
     */
    public SortType getSortType() {
        return sortType;
    }

    /**
     * Shelf への UUID の uuidString からの setter
     * @param uuidString String
     */
    public void setUuid(String uuidString) {
        // Uses the same parsing rule as the constructor; an invalid string throws and leaves uuid
        // unchanged.
        this.uuid = UUID.fromString(uuidString);
    }

    /**
     * Shelf の description の getter
     * @return Shelf の description
     */
    public String getDescription() { return this.description; }
    
    /**
     * Shelf に含める書籍名リストの Array を返す
     * @return ArrayList ArrayList<String>
     */
    public ArrayList<String> getBookNames() {
    	// Returns a new ArrayList, so callers can add or remove entries without changing the list
    	// inside bookInfoArray.
    	return new ArrayList<String>(bookInfoArray.getBookIds());
    }
    
    public int getBookCount() {
    	return bookInfoArray.getBookCount();
    }
    
    public int getSelectedCount() {
    	return bookInfoArray.getDisplayCount();
    }

    /**
     * Shelf が更新されたか否かを返す
     * @return boolean
     */
    public boolean isModified() { return this.modified; }

    public boolean isEmpty() { return this.bookInfoArray.isEmptyShelf(); }

    public boolean isReadOnly() { return readOnly; }

    /**
     * Shelf に含める書籍名のリストの getter
     * @return Shelf に含める書籍名のリストを String の ArrayList で返す
     */
    public ArrayList<String> queryBooks(boolean search) {
        // The search flag goes in as the second argument of getShelfItems, the same argument that
        // updateBooks fills with includeFreeBooks.
        return database.getShelfItems(this, search);
    }

    public ArrayList<String> queryAllBooks() {
        return queryBooks(true);
    }

    public ArrayList<String> queryBookNames() {
        return database.getShelfItems(this, false);
    }

    /**
     * search chooses between the search-result list and the normal list of bookInfoArray; position
     * is an index into whichever list is chosen.
     */
    public ShelfBookInfo getBookInfo(int position, boolean search) {
        ShelfBookInfo bookInfo = null;
        if (search){
            bookInfo = bookInfoArray.getSearchBookInfo(position);
        }else {
            bookInfo = bookInfoArray.getBookInfo(position);
        }
        return bookInfo;
    }
    public boolean hasBook(String contentsId){
        return bookInfoArray.isSelected(contentsId);
    }
    /**
     * 追加された書籍IDと選択確定された書籍IDが異なるかどうか
     */
    public boolean hasChangedBooks(){
        // Different sizes settle the answer at once; for example, 3 added IDs against 2 selected
        // IDs returns true without running the loop.
        boolean changed = bookInfoArray.getAddedIds().size() != bookInfoArray.getSelectedIds().size();
        if (changed){
            return true;
        }

        // 後者に含まれているIDが前者に無い場合はリストが変更されている
        Object[] objAr = bookInfoArray.getSelectedIds().toArray();
        for (Object selectId : objAr) {
            if (!bookInfoArray.getAddedIds().contains(selectId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * removeSelectedBooks() が true を返した場合に書籍リストを保存する
     * @return 保存した場合 true
     */
    public boolean saveIfChanged(){
        // Saves only when removeSelectedBooks reports a removal; the list saved is the array's IDs
        // after that removal.
        if (bookInfoArray.removeSelectedBooks()){
            return saveBooks(bookInfoArray.getBookIds());
        }
        return false;
    }

    public void clearBooks() {
        bookInfoArray.clearSelection();
    }

    /**
     * 書籍のチェック状態を設定する
     * @param bookId String
     * @param add boolean
     */
    public void setBookChecked(String bookId, boolean add) {
        bookInfoArray.addBook(bookId, add);
    }

    public void addBook(String bookId) {
        bookInfoArray.toggleSelection(bookId);
    }

    /**
     * arrayの持つリストを保存する
     */
    public void saveCurrentBooks() {
        saveBooks(bookInfoArray.getBookIds());
    }

    /**
     * 書籍リストを database に保存する
     * @return 常に true
     */
    public boolean saveBooks(List<String> bookList) {
        // Both overloads do the same thing; a call with an ArrayList argument binds to the
        // ArrayList overload at compile time. The return value is always true, so a failed write
        // cannot be detected through it.
        this.database.setShelfItems(this, bookList);
        return true;
    }

    public boolean saveBooks(ArrayList<String> bookList) {
        this.database.setShelfItems(this, bookList);
        return true;
    }
    /**
     * 無料本を含めずに書籍リストを読み直す
     * @param forSearch 検索用か否か
     */
    public void refreshBooks(boolean forSearch) {
        updateBooks(forSearch, false);
    }

    public void updateBooks(boolean forSearch, boolean includeFreeBooks) {
        if (includeFreeBooks){
            // Free book IDs are added to the array before the stored list is read, and
            // includeFreeBooks is also passed on to getShelfItems.
            List<String> freeIds = this.database.getAllFreeBookIds();
            bookInfoArray.addBooks(freeIds);
        }
        // replaceIds receives the list just read from the database, after the optional free-book
        // step above has run.
        this.bookInfoArray.replaceIds(this.database.getShelfItems(this, includeFreeBooks), forSearch);
    }

    /**
     * bookInfoArrayに値を詰める
     * @param key
     * @param value
     */
    public void putBookInfo(String key, Object value){
        this.bookInfoArray.search(key, value);
    }

    /**
     * shelfの持つリストの内容を destinationArray に転記する
     *
     * @param notifyDatasetChanged    変化を通知するか否か
     * @param forSearch    検索用か否か
     * @param destinationArray    転記先の ContentsInfo の ArrayList
     */
    public void addBooks(boolean notifyDatasetChanged, boolean forSearch, ArrayList<ContentsInfo> destinationArray){
        bookInfoArray.switchContent(notifyDatasetChanged, forSearch, destinationArray);
    }

    public void setDescription(String desc) {
        this.description = desc;
    }
    public void setSortType(SortType type) {
        this.sortType = type;
    }
    public void setShelfType(ShelfType type) {
        this.shelfType = type;
    }
    public void setSortOrder(SortOrder order) {
        this.sortOrder = order;
    }
    public void setModified(boolean value) { this.modified = value; }

    /**
     * bookshelf と書籍情報を共有する
     */
    public void shareBookInfo(Bookshelf bookshelf) {
        // After this, both shelves hold the same array, so a selection or sort made through one
        // shows through the other.
        this.bookInfoArray = bookshelf.bookInfoArray;
    }
    /**
     * 書籍リストをソートする
     */
    public void sortBooks() {
        bookInfoArray.sortBooks(this.sortType, this.sortOrder);
    }

    /**
     * この本棚の選択済み書籍を bookshelf の書籍リストに加えて保存する
     * autoSave=true の場合は既に含まれているかを確認せずに追加する
     * @param bookshelf
     * @param autoSave
     * @return bookshelf が null なら false
     */
    public boolean mergeBooks(Bookshelf bookshelf, boolean autoSave){
        if (bookshelf == null){
            return false;
        }
        // Reads the target's current list from the database with false as the second getShelfItems
        // argument, extends it in memory, then writes it back whole.
        ArrayList<String> dst = bookshelf.queryBooks(false);
        for (String selectId : bookInfoArray.getSelectedIds()){
            // Example: with target [a, b] and selected [b, c], autoSave false gives [a, b, c];
            // autoSave true gives [a, b, b, c] because duplicates are not checked.
            if (autoSave || !dst.contains(selectId)){
                dst.add(selectId);
            }
        }
        // The save result is ignored; any non-null target returns true.
        bookshelf.saveBooks(dst);
        return true;
    }

    public static enum SortType {
        NONE,
        LAST_OPEN_DATE,
        PURCHASED_DATE,
        SERIES,
        GENRE,
        SERIAL_VOLUME,
        SERIES_SHELF_TITLE_HURIGANA,
        SERIES_SHELF_LAST_OPEN_DATE,
        SERIES_SHELF_PURCHASED_DATE,
        AUTHOR,
        SERIES_SHELF_AUTHOR;

        /**
         * Every constant appears in values(), so a non-null argument always returns its ordinal,
         * e.g. SERIES gives 3; a null argument throws NullPointerException from equals.
         */
        public static int indexOf(final SortType type) {
            for (int i = 0, s = values().length; i < s; i ++)
                if (type.equals((values()[i]))) return i;
            return 0;
        }
    }

    public static enum ShelfType {
        NONE,
        ALL_SHELF,
        MY_SHELF,
        SERIES_SHELF,
        EACH_SERIES_SHELF;

        /**
         * Maps a stored number back to a constant; any value outside 0..4, such as -1 or 5, falls
         * back to NONE instead of throwing.
         */
        static public ShelfType fromOrdinal(int id) {
            ShelfType[] values = values();
            if (0 <= id && values.length > id) {
                return values[id];
            }
            return NONE;
        }

        public static int indexOf(final ShelfType type) {
            for (int i = 0, s = values().length; i < s; i ++)
                if (type.equals((values()[i]))) return i;
            return 0;
        }
    }
    public static enum SortOrder {
        NONE,
        ASC,
        DESC;
        /**
         * Uses the same search as the other indexOf helpers: ASC gives 1, DESC gives 2.
         */
        public static int indexOf(final SortOrder order) {
            for (int i = 0, s = values().length; i < s; i ++)
                if ((order.equals((values()[i])))) return i;
            return 0;
        }
    }
}
