package unnamed;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
	/**
	 * Access order (true) makes iteration start at the least recently used entry, which trimToSize
	 * evicts first.
	 */
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));

	private long limit = 1000000; // default 1 MB
	private long currentSize = 0;

	public MemoryCache() {
		// Example: a 64 MB maximum heap gives a 16 MB limit.
		setLimit(Runtime.getRuntime().maxMemory() / 4); // a quarter of the maximum heap
	}

	public void setLimit(long new_limit) {
		limit = new_limit;
	}

	public Bitmap get(String id) { // lay bitmap tu cache dua tren id
		Bitmap bm;
		try {
			if (!cache.containsKey(id))
				return null;
			else
				bm = cache.get(id); // lay bitmap hien tai tu cache dua tren id
		} catch (NullPointerException e) {
			e.printStackTrace();
			bm = null;
		}
		return bm;
	}

	public synchronized void put(String id, Bitmap bitmap) {
		try {
			// Subtracting the old entry's size keeps currentSize equal to the sum of the bitmaps
			// actually held.
			if (cache.containsKey(id))
				currentSize -= sizeOf(cache.get(id)); // subtract the size of the replaced bitmap
			cache.put(id, bitmap);
			currentSize += sizeOf(bitmap); // cong length bitmap hien tai vao
			trimToSize();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	// evicts least recently used entries until the size fits the limit
	private void trimToSize() {
		if (currentSize > limit) {
			// get() on other threads reorders the map, so it is iterated under the map's own lock.
			synchronized (cache) {
				Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Bitmap> entry = iter.next();
					currentSize -= sizeOf(entry.getValue());
					iter.remove();
					if (currentSize <= limit)
						break;
				}
			}
		}
	}

	public synchronized void clear() {
		try {
			cache.clear();
			currentSize = 0;
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}

	}

	long sizeOf(Bitmap bitmap) { // size of the bitmap in bytes
		if (bitmap == null)
			return 0;
		// Example: a 100x100 ARGB_8888 bitmap has 400 bytes per row, giving 40000 bytes.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

}
