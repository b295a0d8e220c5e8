/*
 * Lets a query cursor be walked with for-each, turning each row into a T through
 * SQLiteRecordHelper. Each iterator() call rewinds the one shared cursor, so iterators are not
 * independent, and closing the cursor is left to the caller.
 */
package de.brinobex.sqlite;

import android.database.Cursor;

import java.util.Iterator;
import java.util.TimeZone;

public class SQLiteIterable<T> implements Iterable<T> {

	private Class<T> classT;
	private TimeZone timeZone;
	private Cursor cursor;

	public SQLiteIterable(Cursor cursor, Class<T> classT, TimeZone timeZone) {
		this.cursor = cursor;
		this.classT = classT;
		this.timeZone = timeZone;
	}

	@Override
	public Iterator<T> iterator() {
		return new SQLiteIterator(cursor, classT, timeZone);
	}

	public class SQLiteIterator implements Iterator<T> {

		Class<T> classT;
		Cursor cursor;
		TimeZone timeZone;

		public SQLiteIterator(Cursor cursor, Class<T> classT, TimeZone timeZone) {
			this.cursor = cursor;
			this.classT = classT;
			this.timeZone = timeZone;
			// Rewinds to the first row; on an empty cursor this leaves it past the end, so hasNext
			// is false at once.
			cursor.moveToFirst();
		}

		@Override
		public boolean hasNext() {
			return !cursor.isAfterLast();
		}

		@Override
		public T next() {
			T object = SQLiteRecordHelper.getObject(cursor, classT, timeZone);
			cursor.moveToNext();
			return object;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Cannot remove item from SQLiteIterator");
		}

	}

}
