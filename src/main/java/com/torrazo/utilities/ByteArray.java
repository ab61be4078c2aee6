package com.torrazo.utilities;

/**
 * This class implements a byte array with dynamic size and some byte manipulation
 * functions.
 */
public class ByteArray {

	/**
	 * Construct a ByteArray object with default starting capacity.
	 */
	public ByteArray() {
		this(INITIAL_SIZE);
	}

	/**
	 * Construct a ByteArray object with a given starting capacity.
	 *
	 * @param size  initial capacity
	 */
	public ByteArray(int size) {
		// Live bytes always occupy data[pos] through data[pos + count - 1], and every index a
		// caller passes is relative to pos. A size of 0 is allowed because the first growth still
		// gives a positive capacity. A negative size fails on the array allocation.
		data = new byte[size];
		count = 0;
		pos = 0;
	}	

	/**
	 * Construct a ByteArray object and copy 'values' bytes into this.
	 *  
	 * @param values  starting data values
	 */
	public ByteArray(byte[] values) {
		// Copies rather than wraps 'values', and leaves INITIAL_PADDING spare bytes so the first
		// few appends need no reallocation. An empty array gives capacity 16 with length 0.
		data = new byte[values.length + INITIAL_PADDING];
		System.arraycopy(values, 0, data, 0, values.length);
		count = values.length;
		pos = 0;
	}	

	/**
	 * This function appends the contents of 'values' to this. If necessary, the
	 * capacity of this will be increased. This function returns this so that
	 * multiple methods can be used on a single line.
	 * <br>
	 * <br>Example:
	 * <pre>
	 *      ByteArray data1 = new ByteArray();
	 *      data1.append(0x1234).append(0x45);
	 *      ByteArray data2 = new ByteArray();
	 *      data2.append((short) 0x9876);
     * data1.append(data2);
     *</pre>
	 *
	 * @param values  bytes to append
	 * @return reference to this
	 *		
	 */
	public ByteArray append(ByteArray values) {
		// expand() must run first because it may reallocate or slide the live bytes to index 0,
		// which changes both data and pos. The write offset pos + count is only valid after it.
		// The source is read from values.pos because 'values' may itself have had bytes deleted
		// from its front.
		expand(0, values.count);
		System.arraycopy(values.data, values.pos, data, pos + count, values.count);
		count += values.count;
		return this;
	}

	/**
	 * This function appends the contents of 'values' to this. If necessary, the
	 * capacity of this will be increased. This function returns this so that
	 * multiple methods can be used on a single line.
	 * <br>
	 * <br>Example:
	 * <pre>
	 *      ByteArray data = new ByteArray();
     * data.append(0x1234);
     *      byte[] more_data = new byte[2];
     *      more_data[0] = 0x56;
     *      more_data[1] = 0x78;
     * data.append(more_data);
     *</pre>
	 *
	 * @param values  bytes to append
	 * @return reference to this
	 *		
	 */
	public ByteArray append(byte[] values) {
		// Grow before copying; afterwards pos + count is the first free slot.
		expand(0, values.length);
		System.arraycopy(values, 0, data, pos + count, values.length);
		count += values.length;
		return this;
	}

	/**
	 * This method appends a single byte to this array and returns this to allow
	 * multiple methods to be used on a single line.
	 * <br>
	 * <br>Example:
	 * <pre>
	 *      ByteArray data = new ByteArray();
     * data.append(0x12).append(0x34).append(0x56).append(0x78);
     *</pre>
	 *
	 * @param value  byte to append
	 * @return reference to this
	 */
	public ByteArray append(byte value) {
		expand(0, 1);
		data[pos + count] = value;
		++count;
		return this;
	}

	/**
	 * This method appends two bytes containing a short value to the internal buffer
	 * and returns this to allow multiple methods to be used on a single line.
	 * <br>
	 * <br>Example:
	 * <pre>
	 *      ByteArray data = new ByteArray();
     * data.append(0x1234).append(0x5678);
     *</pre>
	 *
	 * @param value  short to append
	 * @return reference to this
	 */
	public ByteArray append(short value) {
		// Stored big-endian: 0x1234 appends 0x12 then 0x34.
		return append(shortToBytes(value));
	}

	/**
	 * This method appends four bytes containing an integer value to the internal buffer
	 * and returns this to allow multiple methods to be used on a single line.
	 * <br>
	 * <br>Example:
	 * <pre>
	 *      ByteArray data = new ByteArray();
     * data.append(0x12345678).append(0x01234567);
     *</pre>
	 *
	 * @param value  integer to append
	 * @return reference to this
	 */
	public ByteArray append(int value) {
		// Big-endian: 0x12345678 appends 0x12, 0x34, 0x56, 0x78.
		return append(intToBytes(value));
	}

	/**
	 * This method appends eight bytes containing a long value to the internal buffer
	 * and returns this to allow multiple methods to be used on a single line.
	 *
	 * @param value  long to append
	 * @return reference to this
	 */
	public ByteArray append(long value) {
		// Eight bytes, most significant first.
		return append(longToBytes(value));
	}

	/**
	 * Return the value at a given byte offset.
	 *
	 * @param index  offset of the desired value
	 * @return byte value at 'index'
	 * @throws IndexOutOfBoundsException
	 */
	public byte byteAt(int index) {
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}

		// Offsets are relative to pos, not to the start of the internal buffer.
		return data[pos + index];
	}

	/**
	 * Get the number of bytes that can currently be stored into the object, without requiring an
	 * increase in capacity. This may be different than the object's length because all of the
	 * bytes may not be in use yet.
	 *
	 * @return capacity in bytes
	 */
	public int capacity() {
		// Counts the whole buffer, including bytes before pos freed by front deletions. So
		// capacity() - length() can exceed the free space at the end.
		return data.length;
	}

	/**
	 * Empties the object: the length becomes zero, the capacity is kept, and any
	 * data will be appended at the start of the buffer.
	 *
	 * @return reference to this
	 *
	 */
	public ByteArray clear() {
		// The simplest and fastest way to make the object appear "empty" to its user,
		// without changing its capacity, is to simply reset count to zero. Upon the next
		// append, data will be copied into the first byte in the array.
		count = 0;
		pos = 0;
		return this;
	}

	/**
	 * Deletes data from 'start' to 'end', inclusive.
	 *
	 * @param start first byte index to be deleted
	 * @param end last byte index to be deleted
	 * @return reference to this
	 *
	 */
	public ByteArray delete(int start, int end) {
		// Only 'start' must lie inside the data. An 'end' at or past length() makes deleteRange()
		// truncate everything from 'start' on.
		if (start < 0 || end < 0 || start > end || start >= count) {
			throw new IndexOutOfBoundsException(Integer.toString(start) + ",  " + Integer.toString(end));
		}
		
		deleteRange(start, end);
		return this;
	}

	/**
	 * Deletes the byte at 'index'.
	 *
	 * @param index byte index to be deleted
	 * @return reference to this
	 *
	 */
	public ByteArray deleteByteAt(int index) {
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}
		
		deleteRange(index, index);
		return this;
	}

	/**
	 * Increase capacity of internal buffer to 'minimum' bytes if current capacity is
	 * less than 'minimum'. If a capacity increase is required, a buffer is allocated
	 * for the 'minimum' bytes.
	 *
	 * @param minimum minimum capacity in bytes
	 */
	public void ensureCapacity(final int minimum) {

		if (minimum <= data.length) {
			return;
		}

		// Passing pos as the offset keeps the front gap. requiredCapacity in expand() then works
		// out to exactly 'minimum', because pos + count + (minimum - (pos + count)) = minimum. The
		// new buffer comes from nextBigger(), so it ends up larger than 'minimum'.
		expand(pos, minimum - (pos + count));
	}

	/**
	 * Get a copy of this in a byte array object.
	 *
	 * @return array containing copy of this
	 */
	public byte[] getBytes() {

		// Always a fresh array of exactly length() bytes; an empty object gives a zero-length
		// array.
		byte[] copy = new byte[count];
		if (count > 0) {
			System.arraycopy(data, pos, copy, 0, count);
		}
		return copy;
	}

	/**
	 * Copies this array into a given array. The entire characters are not necessarily
	 * copied.  Additional characters in the destination array are not affected.
	 * 
	 * @param srcBegin Index of the first byte to copy.
	 * @param srcEnd Index of the last byte to copy.
	 * @param dst  Destination of the copied bytes.
	 * @param dstBegin Start offset of the destination.
	 * @exception IndexOutOfBoundsException If any argument is invalid.  
	 *            Checks:  srcBegin >= 0 && srcEnd >= 0 && srcBegin < srcEnd && srcEnd < this.length()
	 *            Checks:  dst.length - dstBegin >= srcEnd - srcBegin + 1
	 */
	public void getBytes(int srcBegin, int srcEnd, byte[] dst, int dstBegin) {

		// 'srcEnd' is inclusive: srcBegin 2 and srcEnd 5 copy 4 bytes.
		int srcLength = srcEnd - srcBegin + 1;

		if (srcBegin < 0 || srcEnd < 0 || srcBegin >= srcEnd || srcEnd >= count) {
			throw new IndexOutOfBoundsException("Invalid index.  srcBegin:" + Integer.toString(srcBegin) + ",  srcEnd:" + Integer.toString(srcEnd));
		}

		if ((dst.length - dstBegin) < srcLength) {
			throw new IndexOutOfBoundsException("Destination too small.  srcBegin:" + Integer.toString(srcBegin) + ",  srcEnd:" + Integer.toString(srcEnd) + ",  dstBegin" + Integer.toString(dstBegin) + ",  dstLength" + Integer.toString(dst.length));
		}

		System.arraycopy(data, pos + srcBegin, dst, dstBegin, srcLength);
	}

	/**
	 * Get short value at byte index.
	 *
	 * @param index zero based byte index of the short
	 * @return short value at index
	 * @throws IndexOutOfBoundsException
	 */
	public short getShortAt(int index) {

		// Rejects a short that would run past the last byte, e.g. index 9 in a 10-byte array.
		if (index < 0 || (index + 2) > count) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}

		// Each byte is masked with 0xFF so a negative byte is not sign-extended into the high
		// bits. Bytes 0x12, 0x34 give 0x1234, and 0xFF, 0xFE give (short) 0xFFFE, which is -2.
		short value = (short) (data[pos + index] & 0xFF);
		value = (short) (value << 8);
		value += (short) (data[pos + index + 1] & 0xFF);
		return value;
	}

	/**
	 * Get int value at byte index.
	 *
	 * @param index zero based byte index of the int
	 * @return int value at index
	 * @throws IndexOutOfBoundsException
	 */
	public int getIntAt(int index) {

		if (index < 0 || (index + 4) > count) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}

		// Masking keeps each byte unsigned before it is shifted in. The most significant byte
		// comes first, matching intToBytes().
		int value = data[pos + index] & 0xFF;

		for (int i=1; i < 4; ++i) {
			value = (value << 8);
			value += data[pos + index + i] & 0xFF;
		}
		
		return value;
	}

	/**
	 * Get long value at byte index.
	 *
	 * @param index zero based byte index of the long
	 * @return long value at index
	 * @throws IndexOutOfBoundsException
	 */
	public long getLongAt(int index) {

		if (index < 0 || (index + 8) > count) {
			throw new IndexOutOfBoundsException(Long.toString(index));
		}

		// The masked int is widened to long, so all later shifts are 64-bit. 0x80 followed by
		// seven zero bytes gives Long.MIN_VALUE.
		long value = data[pos + index] & 0xFF;

		for (int i=1; i < 8; ++i) {
			value = (value << 8);
			value += data[pos + index + i] & 0xFF;
		}
		
		return value;
	}

	/**
	 * This function inserts the contents of 'values' to this starting at
	 * 'offset'. If necessary, the capacity of this will be increased.
	 *
	 * @param offset byte offset where 'values' will be inserted
	 * @param values bytes to be inserted
	 * @return reference to this
	 */
	public ByteArray insert(int offset, ByteArray values) {
		if (offset < 0 || offset > count) {
			throw new IndexOutOfBoundsException("Invalid index.  offset:" + Integer.toString(offset));
		}
		else if (offset == count) {
			return append(values);
		}
		
		// expand() may reset pos to 0 and replace data, so the shift and copy below must read pos
		// only after this call. System.arraycopy copies as if through a temporary array, so the
		// overlapping right shift does not overwrite bytes it still has to move.
		expand(0, values.count);

		// sneakily move region after (and starting at) offset to the
		// new location (starting at 'offset + values.count')
		System.arraycopy(data, pos + offset, data, pos + offset + values.count, count - offset);

		// sneakily insert values into the gap that was just created
		System.arraycopy(values.data, values.pos, data, pos + offset, values.count);
		count += values.count;

		return this;
	}

	/**
	 * This function inserts the contents of 'values' to this starting at
	 * 'offset'. If necessary, the capacity of this will be increased.
	 *
	 * @param offset byte offset where 'values' will be inserted
	 * @param values bytes to be inserted
	 * @return reference to this
	 */
	public ByteArray insert(int offset, byte[] values) {
		if (offset < 0 || offset > count) {
			throw new IndexOutOfBoundsException("Invalid index.  offset:" + Integer.toString(offset));
		}
		else if (offset == count) {
			return append(values);
		}
		
		// Same order as the ByteArray overload: grow, shift the tail right, then fill the gap.
		expand(0, values.length);

		// sneakily move region after (and starting at) offset to the
		// new location (starting at 'offset + values.length')
		System.arraycopy(data, pos + offset, data, pos + offset + values.length, count - offset);

		// sneakily insert values into the gap that was just created
		System.arraycopy(values, 0, data, pos + offset, values.length);
		count += values.length;

		return this;
	}

	/**
	 * This function inserts a byte at 'offset'. If necessary, the capacity of this
	 * will be increased.
	 *
	 * @param offset byte offset where 'value' will be inserted
	 * @param value bytes to be inserted
	 * @return reference to this
	 */
	public ByteArray insert(int offset, byte value) {
		if (offset < 0 || offset > count) {
			throw new IndexOutOfBoundsException("Invalid index.  offset:" + Integer.toString(offset));
		}
		else if (offset == count) {
			return append(value);
		}
		
		expand(0, 1);

		// sneakily move region after (and starting at) offset to the
		// new location (starting at 'offset + 1')
		System.arraycopy(data, pos + offset, data, pos + offset + 1, count - offset);

		// sneakily insert value into the gap that was just created
		data[pos + offset] = value;
		count += 1;

		return this;
	}

	/**
	 * This function inserts short starting at 'offset'. If necessary, the
	 * capacity of this will be increased.
	 *
	 * @param offset byte offset where 'value' will be inserted
	 * @param value short to be inserted
	 * @return reference to this
	 */
	public ByteArray insert(int offset, short value) {
		// Inserts big-endian bytes, so insert(0, (short) 0x1234) puts 0x12 at index 0.
		return insert(offset, shortToBytes(value));
	}

	/**
	 * This function inserts int starting at 'offset'. If necessary, the
	 * capacity of this will be increased.
	 *
	 * @param offset byte offset where 'value' will be inserted
	 * @param value  int to be inserted
	 * @return reference to this
	 */
	public ByteArray insert(int offset, int value) {
		return insert(offset, intToBytes(value));
	}

	/**
	 * This function inserts long starting at 'offset'. If necessary, the
	 * capacity of this will be increased.
	 *
	 * @param offset byte offset where 'value' will be inserted
	 * @param value long to be inserted
	 * @return reference to this
	 */
	public ByteArray insert(int offset, long value) {
		return insert(offset, longToBytes(value));
	}

	/**
	 * Get the number of bytes.
	 *
	 * @return length in bytes of the object
	 */
	public int length() {
		return count;
	}

	/**
	 * Same as subByteArray() but deletes bytes before returning results.
	 */
	public ByteArray removeByteArray(int start, int end) {
		// The copy must be taken before deleteRange() moves or discards the bytes. subByteArray()
		// also does the bounds check that deleteRange() does not.
		ByteArray result = subByteArray(start, end);
		deleteRange(start, end);
		return result;
	}


	/**
	 * Same as subBytes() but deletes bytes before returning results.
	 */
	public byte[] removeBytes(int start, int end) {
		// Copy first; subBytes() validates the range before anything is deleted.
		byte[] result = subBytes(start, end);
		deleteRange(start, end);
		return result;
	}
	/**
	 * Same as subBytes() but deletes bytes before returning results.
	 */
	public byte[] removeFirstBytes(int size) {
		// 'size' must be 1..length(). A size of 0 becomes removeBytes(0, -1), which subBytes()
		// rejects.
		return removeBytes(0, size-1);
	}

	/**
	 * Return the value at a given byte offset and delete.
	 *
	 * @param index  offset of the desired value
	 * @return byte value at 'index'
	 * @throws IndexOutOfBoundsException
	 */
	public byte removeByte(int index) {
		// byteAt() validates 'index' before anything is deleted.
		byte value = byteAt(index);
		deleteRange(index, index);
		return value;
	}

	/**
	 * Return a short value at byte index for size of short and delete short.
	 *
	 * @param index zero based byte index of the short
	 * @return short value at index
	 * @throws IndexOutOfBoundsException
	 */
	public short removeShort(int index) {
		short value = getShortAt(index);
		// The range is inclusive, so index..index+1 removes exactly the two bytes just read.
		deleteRange(index, index + (2 - 1));
		return value;
	}

	/**
	 * Return an int value at byte index for size of int and delete int.
	 *
	 * @param index zero based byte index of the int
	 * @return int value at index
	 * @throws IndexOutOfBoundsException
	 */
	public int removeInt(int index) {
		int value = getIntAt(index);
		deleteRange(index, index + (4 - 1));
		return value;
	}

	/**
	 * Return a long value if byte index at for size of long and delete long.
	 *
	 * @param index zero based byte index of the long
	 * @return long value at index
	 * @throws IndexOutOfBoundsException
	 */
	public long removeLong(int index) {
		long value = getLongAt(index);
		deleteRange(index, index + (8 - 1));
		return value;
	}


	public byte[] removeLastBytes(int size) {
		// Removes the final 'size' bytes: length 10 and size 3 remove indices 7 through 9.
		return removeBytes(length() - size, length() - 1);
	}

	public byte removeLastByte() {
		return removeByte(count - 1);
	}

	public short removeLastShort() {
		// The last short starts two bytes before the end. With fewer than two bytes the index is
		// negative, and getShortAt() rejects it.
		return removeShort(count - 2);
	}

	public int removeLastInt() {
		return removeInt(count - 4);
	}

	public long removeLastLong() {
		return removeLong(count - 8);
	}


	/**
	 * Same as insert() but overwrites characters instead of inserting.
	 */
	public ByteArray replace(int offset, ByteArray values) {

		// maxOffset is one past the last overwritten byte; if it exceeds length(), the object
		// grows to it.
		int maxOffset = offset + values.count;

		if (offset < 0 || offset > count) {
			throw new IndexOutOfBoundsException("Invalid index.  offset:" + Integer.toString(offset));
		}
		else if (offset == count) {
			return append(values);
		}
		
		// Only the part beyond the current end needs new room: count 10, offset 8 and 4 bytes give
		// length 12. expand() must come before the count change because it moves 'count' bytes.
		if (maxOffset > count) {
			expand(0, maxOffset - count);
			count = maxOffset;
		}

		System.arraycopy(values.data, values.pos, data, pos + offset, values.count);

		return this;
	}

	/**
	 * Same as insert() but overwrites bytes instead of inserting.
	 */
	public ByteArray replace(int start, int end, ByteArray values) {

		int oldLength = count;
		// 'end' is inclusive: with count 10, replacing 2..4 with 5 bytes gives 10 - 3 + 5 = 12.
		int newLength = oldLength - (end - start + 1) + values.count;

		if (start < 0 || end < 0 || start > end || start > count || end > count) {
			throw new IndexOutOfBoundsException("Invalid index.  start:" + Integer.toString(start) + ",  end:" + Integer.toString(end));
		}
		else if (start == count) {
			return append(values);
		}
		
		// A shorter replacement needs no growth; the tail simply moves left.
		if (newLength > count) {
			expand(0, newLength - count);
		}

		// sneakily move region after 'end' to the
		// new location (starting at 'start + values.count')
		System.arraycopy(data, pos + end + 1, data, pos + start + values.count, count - (end + 1));

		// sneakily insert values into the gap that was just created
		System.arraycopy(values.data, values.pos, data, pos + start, values.count);
		count = newLength;

		return this;
	}

	/**
	 * Same as insert() but overwrites characters instead of inserting.
	 */
	public ByteArray replace(int start, int end, byte[] values) {

		int oldLength = count;
		// Same length arithmetic as the ByteArray overload.
		int newLength = oldLength - (end - start + 1) + values.length;

		if (start < 0 || end < 0 || start > end || start > count || end > count) {
			throw new IndexOutOfBoundsException("Invalid index.  start:" + Integer.toString(start) + ",  end:" + Integer.toString(end));
		}
		else if (start == count) {
			return append(values);
		}
		
		if (newLength > count) {
			expand(0, newLength - count);
		}

		// sneakily move region after 'end' to the
		// new location (starting at 'start + values.length')
		System.arraycopy(data, pos + end + 1, data, pos + start + values.length, count - (end + 1));

		// sneakily insert values into the gap that was just created
		System.arraycopy(values, 0, data, pos + start, values.length);
		count = newLength;

		return this;
	}

	/**
	 * Sets the value at a given byte offset .
	 *
	 * @param index  offset of the desired value
	 * @param value  byte to insert
	 * @throws IndexOutOfBoundsException
	 */
	public void setByteAt(int index, byte value) {
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}

		data[pos + index] = value;
	}

	/**
	 * Creates a new ByteArray containing copy of bytes for 'start' to 'end', inclusive.
	 * Therefore, the number of bytes is "end - start + 1".
	 *
	 * @param start first byte index to copy
	 * @param end last byte index to copy
	 * @return ByteArray containing copy of bytes for 'start' to 'end', inclusive
	 *
	 * TODO consider eliminating this and requiring user to call subBytes() first
	 * 	  and then construct a ByteArray from the byte[]. Or maybe provide a CTOR
	 * 	  that accepts a byte array AND uses it to initialize the object (rather
	 * 	  than copying the byte array).
	 */
	public ByteArray subByteArray(int start, int end) {
		// Both ends must lie inside the data, unlike delete(), which accepts an 'end' past the
		// last byte.
		if (start < 0 || end < 0 || start > end || start >= count || end >= count) {
			throw new IndexOutOfBoundsException("Invalid index.  start:" + Integer.toString(start) + ",  end:" + Integer.toString(end));
		}

		int size = end - start + 1;
		// The result has capacity exactly 'size', without the padding the byte[] constructor adds,
		// and its pos is 0.
		ByteArray result = new ByteArray(size);
		System.arraycopy(data, pos + start, result.data, result.pos, size);
		result.count = size;
		return result;
	}

	/**
	 * Creates a new byte array containing copy of bytes for 'start' to 'end',
	 * inclusive. Therefore, the number of bytes is "end - start + 1".
	 *
	 * @param start first byte index to copy
	 * @param end last byte index to copy
	 * @return byte[] containing copy of bytes for 'start' to 'end', inclusive
	 *
	 * TODO see TODO for same function that returns ByteArray object.
	 */
	public byte[] subBytes(int start, int end) {
		if (start < 0 || end < 0 || start > end || start >= count || end >= count) {
			throw new IndexOutOfBoundsException("Invalid index.  start:" + Integer.toString(start) + ",  end:" + Integer.toString(end));
		}

		int size = end - start + 1;
		// The local 'data' shadows the field, hence this.data as the source.
		byte[] data = new byte[size];
		System.arraycopy(this.data, pos + start, data, 0, size);
		return data;
	}

	/**
	 * Change length of this array. If  newLength < current length, data is
	 * truncated from the end; otherwise, 0s are inserted.
	 *
	 * @param newLength length in bytes
	 */
	public void setLength(int newLength) {
		
		if (newLength < 0) {
			throw new IndexOutOfBoundsException(Integer.toString(newLength));
		}

		if (newLength > count) {
			
			// Bytes past count can still hold values from earlier truncation or deletion. Each new
			// byte is therefore zeroed explicitly instead of relying on a fresh buffer.
			expand(0, newLength - count);

			// initialize the additional bytes to zero
			while (count < newLength) {
				data[pos + count] = 0x00;
				count += 1;
			}
		} 
		else {
			// Shrinking only lowers count; the capacity and the dropped bytes stay in the buffer.
			count = newLength;
		}
	}

	/**
	 * Creates and returns a String representation of this.
	 *
	 * @return String representation of this.
	 */
	public String toString() {
		// Bytes print as signed decimals, so 0x01, 0xFF gives "[1, -1]".
		StringBuffer result = new StringBuffer("[");

		if (count > 0) {

			for (int i = 0; i < count - 1; ++i) {
				result.append(Byte.toString(data[pos + i]));
				result.append(", ");
			}

			result.append(Byte.toString(data[pos + count - 1]));
		}
		result.append("]");
		return result.toString();
	}


	/**
	 * Initial capacity of the array.
	 */
	private final static int INITIAL_SIZE = 16;

	/**
	 * All memory is allocated in "chunks" to prevent almost constant resizing of the data array.
	 * INITIAL_PADDING determines the size of the first chunk and, therefore, is the minimum
	 * difference between the length/capacity of two ByteArray objects containing the same data.
	 */
	private final static int INITIAL_PADDING = 16;
	
	/**
	 * GROWTH_LIMIT is the maximum amount allocated on expand operations once the previous allocation
	 * exceeded this size.
	 */
	private final static int GROWTH_LIMIT = 1024;

	/**
	 * Internal array where the bytes are stored.
	 */
	private byte[] data = null;

	/**
	 * This counter indicates where the next byte will be written and, of course,
	 * how many bytes have been appended.
	 */
	private int count = 0;

	/**
	 * This is used when deleting bytes from the front of the array. In that case,
	 * 'count' is reduced by the number of bytes freed and 'pos' is moved by the
	 * number of bytes freed.
	 */
	private int pos = 0;

	/**
	 * Delete data in the range 'start' to 'end', inclusive.
	 *
	 * @param start first byte to delete
	 * @param end last byte to delete
	 */
	private void deleteRange(int start, int end) {

		// Callers validate the range. Deleting 2..4 from 10 bytes gives numBytes 3 and moves the 5
		// bytes at 5..9 down to index 2.
		int numBytes = end - start + 1;

		// A range reaching the end needs no copying; the length simply becomes 'start'.
		if (end >= count) {
			// reduce the number of bytes in use
			count = start;
		}
		else if (start == 0) {
			// deleting from the front only needs 'pos' to be advanced
			pos += numBytes;
			// Front deletion copies nothing. The freed bytes before pos are reclaimed only when
			// expand() slides the data back to offset 0.
			count -= numBytes;
		}
		else {
			// duplicate any data 'after' end to 'before' start
			System.arraycopy(data, pos + end + 1, data, pos + start, count - 1 - end);
			count -= numBytes;
		}
	}

	/**
	 * Checks to ensure capacity is sufficient for the 'numBytes' bytes. If
	 * not, a new buffer is allocated.
	 *
	 * @param offset offset where the new bytes will be appended.
	 * @param numBytes additional bytes to be appended
	 */
	private void expand(int offset, int numBytes) {
		// check if the capacity is sufficient to append 'values'
		int requiredCapacity = offset + count + numBytes;
		// requiredCapacity counts the offset gap, the live bytes and the new ones. With offset 0,
		// data moves whenever the end of the buffer lacks room, even without reallocation. The
		// move then compacts in place (newData == data) and reclaims the space before pos.
		byte[] newData = data;
		if (requiredCapacity > data.length) {
			// expand the internal buffer
			newData = nextBigger(requiredCapacity);
		}

		// Whenever a new buffer was allocated, the second condition holds too, since
		// requiredCapacity > data.length. So a fresh buffer always receives the data.
		if (offset > pos || (data.length - (pos + count)) < numBytes) {
		// if we are using a new buffer or moving 'pos', we need
		// to move existing data to the location at 'offset'
			System.arraycopy(data, pos, newData, offset, count);
	
			// update the reference to the internal array and 'pos'
			data = newData;
			// After a move, pos equals 'offset'; callers passing 0 rely on this.
			pos = offset;
		}
	}

	/**
	 * This function returns the next internal array used to expand this object.
	 * The array sizes increase at a steady rate until GROWTH_LIMIT is reached.
	 * After that, the array is increased in chunks of GROWTH_LIMIT bytes.
	 * 
	 * @param min minimum size of the next internal array
	 * @return the next internal array 
	 */
	private byte[] nextBigger(int min) {
		
		// A 16-byte buffer needing 20 gives base 17, step 34 and length (20/34 + 1) * 34 = 34. A
		// 2000-byte buffer needing 2100 gives step 1024 and (2 + 1) * 1024 = 3072. The result
		// always exceeds 'min', even when 'min' is an exact multiple of the step.
		int base = data.length + 1; 
		int next = base >= GROWTH_LIMIT ? GROWTH_LIMIT : (base * 2);
		return new byte[(min/next + 1) * next];
	 }
	
	////////
	// Conversion functions
	/////

	/////
	// short
	///

	private static byte[] shortToBytes(short value) {

		byte b[] = new byte[2];
		// b[0] holds the high byte, as getShortAt() reads it back.
		b[1] = (byte) (value & 0xFF);
		b[0] = (byte) ((value >> 8) & 0xFF);
		return b;
	}

	///////
	// int
	/////

	private static byte[] intToBytes(int value) {

		byte[] b = new byte[4];

		// Fills from the last byte backwards, so 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}. The
		// arithmetic shift is harmless because each byte is masked.
		for (int i = 3; i >= 0; --i) {
			b[i] = (byte) (value & 0xFF);
			value = value >> 8;
		}
		return b;
	}

	//////
	// long
	/////

	private static byte[] longToBytes(long value) {

		byte[] b = new byte[8];

		// Same big-endian layout as intToBytes(), over eight bytes.
		for (int i = 7; i >= 0; --i) {
			b[i] = (byte) (value & 0xFFL);
			value = value >> 8;
		}
		return b;
	}

}
