/*
 * Wraps the list of shelves and translates list-control positions into list indices, where
 * position 0 of the control maps to index 2. Mutators can optionally persist through the
 * BookshelfDB singleton. addShelf and reload assign a new list reference to the field.
 */
package com.talbeza.android.sh_jumpstore.bookshelf;

import java.util.ArrayList;

public class BookshelfArray {
	public ArrayList<Bookshelf> mBooskhelfArray = null;
	public BookshelfArray(ArrayList<Bookshelf> bookshelves){
		mBooskhelfArray = bookshelves;
	}

	/**
	 * Position 2 yields null and later positions shift down by one: position 3 reads index 2,
	 * while positions 0 and 1 read themselves. Out-of-range indices still throw
	 * IndexOutOfBoundsException to the caller.
	 */
	public Bookshelf getShelfAt(int position) {
		if (2 == position){
			return null;// 範囲外のためnull
		}
		try{
			if (2 < position){
				position = position - 1;
			}
			return mBooskhelfArray.get(position);
		}catch (IndexOutOfBoundsException e) {
			throw e;
		}
	}

	/**
	 * リストコントロールの位置と本棚のArrayListの配列位置を合わせるようにする
	 */
	public Bookshelf getShelf(int position){
		try{
			// Control position 0 reads index 2; this mapping differs from the one in getShelfAt.
			position = position + 2;
			return mBooskhelfArray.get(position);
		}catch (IndexOutOfBoundsException e) {
			throw e;
		}
	}

	/**
	 * MY_SHELF 種別の本棚の数を返す
	 */
	public int countMyShelves() {
		int c = 0;
		for (Bookshelf shelf : mBooskhelfArray){
			if (shelf.getShelfType() == Bookshelf.ShelfType.MY_SHELF){
				c++;
			}
		}
		return c;
	}

	public int countModified() {
		int c = 0;
		for (Bookshelf shelf : mBooskhelfArray){
			if (shelf.isModified()){
				c++;
			}
		}
		return c;
	}

	/**
	 * リストコントロールの位置と本棚のArrayListの配列位置を合わせるようにする
	 */
	public Bookshelf removeShelf(int position, boolean saveDB){
		try{
			position = position + 2;
			Bookshelf delShelf = mBooskhelfArray.get(position);
			// With saveDB, the list and the shelf are passed to BookshelfDB.removeShelf; otherwise
			// the shelf is only removed from the in-memory list. The removed shelf is returned in
			// both cases.
			if (saveDB){
				BookshelfDB.getInstance().removeShelf(mBooskhelfArray, delShelf);
			}else{
				mBooskhelfArray.remove(delShelf);
			}
			return delShelf;
		}catch (IndexOutOfBoundsException e) {
			throw e;
		}

	}
	public int toShelfIndex(int position) {
		return position + 2;
	}

	public void clearModified(){
		for (Bookshelf shelf : mBooskhelfArray){
			shelf.setModified(false);
		}
	}

	public boolean addShelf(Bookshelf shelf, boolean saveDB){
		mBooskhelfArray.add(shelf);
		// The field takes whatever list sortShelves returns, so the new shelf sits at its sorted
		// place rather than at the end.
		mBooskhelfArray = ShelfUtils.sortShelves(mBooskhelfArray);
		boolean ret = true;
		if (saveDB){
			ret = BookshelfDB.getInstance().saveShelf(shelf);
		}
		return ret;
	}

	/**
	 * shelfのuuidを判定してmBookshelfArrayの中身と比較させ、arrayの項目を更新する
	 * @param shelf
	 * @return
	 */
	public boolean updateShelf(Bookshelf shelf, boolean saveDB){
		String uuid = shelf.getUuidString();
		for (int i = 0; i < mBooskhelfArray.size(); i++){
			// Shelves are matched by UUID string and the first match is replaced; saveShelf's
			// result does not affect the return value.
			if (mBooskhelfArray.get(i).getUuidString().equals(uuid)){
				mBooskhelfArray.set(i, shelf);
				if (saveDB){
					BookshelfDB.getInstance().saveShelf(shelf);
				}
				return true;
			}
		}
		return false;
	}

	public void reload(){
		// Replaces the list reference with the database's sorted shelves.
		mBooskhelfArray = BookshelfDB.getInstance().getSortedShelves();
	}
}
