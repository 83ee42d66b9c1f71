/*
 * Parses an OLE compound file held fully in memory and exposes its directory as a tree of ClsNode
 * objects whose stream contents can be read. read must run first. It loads the file, builds the
 * big-block table from the header and extension sectors, then the small-block table with its
 * addresses inside the mini stream, then the byte offset of each 128-byte directory entry, and
 * finally builds the nodes recursively under a synthetic root. Nodes read the outer instance's
 * fileBuf, both FAT tables and catalogById, so they reflect the file last read. Streams are read
 * by following sector chains, decoded as windows-1251, and one named stream is inflated first.
 */
package j1c.ru;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/*
Представление Compound документа.
 */
/**
 * Файл хранится в виде файла с компаундом.
 *
 */
public class Compound {

	/**
	 * Whole file contents; FAT addresses and directory offsets all index into this array.
	 */
	private byte[] fileBuf;
	/**
	 * Sector n starts at byte (n + 1) * 512 because the header fills the first 512 bytes, so
	 * sector 3 starts at 2048.
	 */
	static final int SECTOR_SIZE = 0x200;
	private int sizeOfBBD;
	private int startBBD;
	/**
	 * Byte offset of the first extension table sector; it stays 0 when the header holds -1 there.
	 */
	private int startBBDex;
	/**
	 * Sector number, not byte offset, where the small table chain starts.
	 */
	private int startSBD;

	/**
	 * Sector number of the first directory sector; the root entry is the first 128 bytes of that
	 * sector.
	 */
	private int startRoot;

	// таблица большого файла.
	private FAT bigFat;
	// таблица маленького файла.
	private FAT smallFat;
	// каталог.
	private int root[];

	/**
	 * Nodes indexed by directory entry id, filled by createNode; a non-null slot also marks an
	 * entry as visited. The synthetic root is not stored here.
	 */
	private ClsNode catalogById[];

	// node - root
	private ClsNode node;

	/**
	 * Элемэента дерева компаунда.
	 *
	 */
	public class ClsNode implements Comparable<ClsNode> {

		public ClsNode getPrevNode() {
			return prevNode;
		}

		public ClsNode getNextNode() {
			return nextNode;
		}

		public ClsNode getParentNode() {
			return parentNode;
		}

		public ClsNode getFirstNode() {
			return firstNode;
		}

		public String getNodeName() {
			return nodeName;
		}

		public int getNodeType() {
			return nodeType;
		}

		public int getStartNumber() {
			return startNumber;
		}

		public int getNodeSize() {
			return nodeSize;
		}

		public boolean isSmall() {
			return small;
		}

		public int getNodeID() {
			return nodeID;
		}

		ClsNode prevNode;
		ClsNode nextNode;
		ClsNode parentNode;
		ClsNode firstNode;

		String nodeName = "";
		int nodeType;
		int startNumber;
		int nodeSize;
		boolean small;
		int nodeID;

		public ClsNode(int id) {
			nodeID = id;
		}

		@Override
		public int compareTo(ClsNode o) {
			// Orders by node type first, then by full path, so selectChilds lists entries of equal
			// type alphabetically.
			if (nodeType > o.nodeType) {
				return 1;
			} else if (nodeType < o.nodeType) {
				return -1;
			}
			return getFullName().compareTo(o.getFullName());
		}

		/**
		 * Recurses to the top parent and joins names with "/"; the synthetic root has an empty
		 * name, so a top-level stream "Data" yields "/Data".
		 */
		private String getFullName(ClsNode node) {
			if (node.parentNode != null) {
				return getFullName(node.parentNode) + "/" + node.nodeName;
			}
			return node.nodeName;
		}

		public String getFullName() {
			return getFullName(this);
		}

		public Vector<ClsNode> selectChilds() {
			Vector<ClsNode> temp = new Vector<>();
			// Scans every slot instead of following sibling links, so it finds all nodes whose
			// parent is this one.
			for (int i = 0; i < catalogById.length; i++) {
				ClsNode curNode = catalogById[i];
				if (curNode != null && curNode.parentNode == this) {
					temp.add(curNode);
				}
			}
			Collections.sort(temp);
			return temp;
		}

		private byte[] getValue() {
			// Declared size clamped to zero and to the file length; any tail the sector chain
			// cannot fill stays zero.
			byte[] temp = new byte[Math.max(0, Math.min(nodeSize, fileBuf.length))];

			// Small streams are read as 64-byte blocks through smallFat, others as 512-byte
			// sectors through bigFat, following the size test in createNode.
			if (small) {
				copySectors(smallFat, 0x40, temp);
			} else {
				copySectors(bigFat, SECTOR_SIZE, temp);
			}

			// Bytes before the first '{' (0x7B) are dropped; with no '{', start stays 0 and all is
			// kept, e.g. bytes 01 02 7B 41 yield 7B 41.
			if (this.nodeName.equalsIgnoreCase("Main MetaData Stream")) {
				int start = 0;
				for (int j = 0; j < temp.length; j++) {
					if (temp[j] == (byte) 0x7B) {
						start = j;
						break;
					}
				}
				temp = Arrays.copyOfRange(temp, start, temp.length);
			}

			return temp;
		}

		private void copySectors(FAT fat, int sectorSize, byte[] temp) {
			// Copies up to sectorSize bytes per sector and stops when the sector is negative, temp
			// is full, the sector has no record, or its address lies outside the file.
			int sector = startNumber;
			int f = 0;
			while (sector >= 0 && f < temp.length && fat.containsRecord(sector)) {
				int adres = fat.getAdres(sector);
				if (adres < 0 || adres >= fileBuf.length) {
					break;
				}
				for (int i = adres; (i < adres + sectorSize) && (i < fileBuf.length) && (f < temp.length); i++, f++) {
					temp[f] = fileBuf[i];
				}
				sector = fat.getNextSector(sector);
			}
		}

		@Override
		public String toString() {
			return "[" + nodeID + "] " + nodeName + " (type-" + nodeType + ",small-" + small + ",size-" + nodeSize
					+ ")";
		}

		/**
		 * Получить поток.
		 * @return String
		 */
		public String getStream() {
			byte[] f = getValue();
			// Это сжатый поток.
			if (this.nodeName.equals("MD Programm text")) {
				try {
					return new String(decompress(f), "windows-1251");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e.getMessage());
				}
			}
			try {
				return new String(f, "windows-1251");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage());
			}
		}

		/**
		 * Раскрытие сжатоного потока.
		 * @param data
		 * @return
		 */
		private byte[] decompress(byte[] data) {
			ByteArrayInputStream baos = new ByteArrayInputStream(data);
			// true selects raw deflate, with no zlib header or checksum expected.
			Inflater inflater = new Inflater(true);
			InflaterInputStream iis = new InflaterInputStream(baos, inflater);

			byte[] b = new byte[1];
			byte[] buf = null;

			Vector<Byte> bytes = new Vector<Byte>();

			try {
				// Reads one byte per call and boxes each into the Vector; the bytes are copied to
				// an array below.
				while (iis.read(b, 0, 1) != -1) {
					bytes.add(b[0]);
				}
				iis.close();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (EOFException e) {
				// Ne vse zapakovano.
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// close does not end an inflater that the stream was given.
				inflater.end();
			}
			buf = new byte[bytes.size()];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = bytes.elementAt(i);
			}

			return buf;
		}

	}

	/**
	 * Считать дополнительные блоки BDD.
	 *
	 * @param startAdres
	 * @param countBDD
	 * @return номер следующего.
	 */
	private int readBBDofBBD(int startAdres, int countBDD) {
		// Each positive dword names another big table sector, whose 128 next-pointers are appended
		// as records numbered from the current table size; e.g. after records 0-127, the next
		// sector yields 128-255, so table sectors must be read in order.
		for (int k = startAdres; k < startAdres + countBDD * 4; k += 4) {
			if (getDword(k).getValue() > 0) {
				// Sector number to byte offset: sector 5 gives 3072.
				int pos = (getDword(k).getValue() + 1) * SECTOR_SIZE;
				int base = bigFat.size();
				for (int j = base; j < base + 128; j++) {
					int value = getDword(pos).getValue();
					bigFat.addRecord(j, (j + 1) * SECTOR_SIZE, value);
					pos += 4;
				}
			}
		}
		// The returned last dword is ignored by read, which reads the chain link itself.
		return getDword(startAdres + (countBDD - 1) * 4).getValue();
	}

	/**
	 * Представляет файл как массив блоков
	 *
	 * @param f
	 * @return
	 */
	private byte[] readFileToArray(File f, int count) {
		FileInputStream is;
		byte[] buf = null;
		try {
			is = new FileInputStream(f);
			int size;
			// count 0 sizes the buffer from available() to take the whole file; otherwise only the
			// first count bytes are requested.
			if (count == 0) {
				size = is.available();
			} else {
				size = count;
			}

			buf = new byte[size];
			// Gives null if the file cannot be opened; an I/O error after allocation returns the
			// buffer as it stands.
			is.read(buf);
			is.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return buf;
	}

	/**
	 * Определить что файл это compoud.
	 *
	 * @param f
	 * @return
	 */
	public boolean isCompound(File f) {
		// A file that cannot be opened gives false.
		byte[] buf = readFileToArray(f, 4);
		if (buf == null) {
			return false;
		}
		DWord sig = new DWord(buf[0], buf[1], buf[2], buf[3]);
		// toHexString puts the last byte first, so this matches file bytes D0 CF 11 E0 in that
		// order.
		return sig.toHexString().equals("E011CFD0");
	}

	/**
	 * The parent travels in a one-element array so that siblings reached through prev and next
	 * share the caller's parent while children get cn. Ids outside either array give null; an
	 * entry too near the file end keeps default fields.
	 */
	private ClsNode createNode(int id, ClsNode[] parentNode) throws UnsupportedEncodingException {
		if (id < 0 || id >= catalogById.length || id >= root.length) {
			return null;
		}
		// создать узел.
		if (catalogById[id] != null) {
			return catalogById[id];
		}
		// Stored before recursing, so an entry reached again through looping links returns this
		// node instead of recursing forever.
		catalogById[id] = new ClsNode(id);

		ClsNode cn = catalogById[id];

		int len = 0;
		String name = "";
		byte type = 0;
		int prev = 0;
		int next = 0;
		int first = 0;
		int start = 0;

		// смещение записи каталога.
		start = this.root[id];
		if (start < 0 || start > fileBuf.length - 0x80) {
			return cn;
		}
		// Byte count of the UTF-16 name, including its two-byte terminator.
		len = getWord(start + 0x40).getValue();
		if (len > 0) {
			// из нечетной разрядности в строку.
			byte[] nameBuf = new byte[Math.max(0, Math.min(len, 0x40) - 2) / 2];
			// uint16
			for (int k = 0; k < nameBuf.length; k++) {
				nameBuf[k] = fileBuf[start + 2 * k];
			}
			name = new String(nameBuf, "windows-1251");
			type = this.fileBuf[start + 0x42];
			prev = getDword(start + 0x44).getValue();
			next = getDword(start + 0x48).getValue();
			first = getDword(start + 0x4C).getValue();
			int startSector = getDword(start + 0x74).getValue();
			// len is reused for the stream size.
			len = getDword(start + 0x78).getValue();
			// маленький или большой:
			boolean isSmall = (len < 0x1000) ? true : false;

			// новая ветка.
			cn.nodeName = name;
			cn.nodeSize = len;
			cn.nodeType = type;
			cn.small = isSmall;
			cn.startNumber = startSector;
			// Set only for entries with a name; an empty entry keeps a null parent and default
			// fields.
			cn.parentNode = parentNode[0];
		}
		// дочерний узел.
		if (first > 0) {
			// Links of 0 or below are not followed, which skips the -1 no-entry marker.
			cn.firstNode = createNode(first, new ClsNode[] { cn });
		}

		// левый узел.
		if (prev > 0) {
			// After linking, the back pointer is set, so prevNode and nextNode form a two-way
			// chain around cn.
			cn.prevNode = createNode(prev, parentNode);
			if (cn.prevNode != null) {
				cn.prevNode.nextNode = cn;
			}
		}

		// правый узел.
		if (next > 0) {
			cn.nextNode = createNode(next, parentNode);
			if (cn.nextNode != null) {
				cn.nextNode.prevNode = cn;
			}
		}

		return cn;
	}

	/**
	 * Чтение.
	 *
	 * @return
	 */
	public boolean read(File file) {
		// считываем в массим.
		this.fileBuf = readFileToArray(file, 0);
		if (fileBuf == null) {
			return false;
		}
		// Caps each chain walk at one step per file sector, so a looping chain in a damaged file
		// still ends.
		int maxSectors = fileBuf.length / SECTOR_SIZE;
		int steps;

		// количество блоков BLD.
		sizeOfBBD = this.getDword(44).getValue();

		// старт блока catalog root.
		startRoot = this.getDword(48).getValue();

		startSBD = this.getDword(60).getValue();

		// блоки BDD.
		if (getDword(68).getValue() != -1) {
			// -1 means no extension sectors.
			startBBDex = (this.getDword(68).getValue() + 1) * SECTOR_SIZE;
		}

		// Header offset 76 names the first big table sector; its 128 entries become records 0-127.
		startBBD = (this.getDword(76).getValue() + 1) * SECTOR_SIZE;

		/////////////////////////////////////////
		// A1.загружаем таблицу блоков BBD
		bigFat = new FAT();
		int pos = startBBD;
		for (int i = 0; i < 128; i++) {
			bigFat.addRecord(i, (i + 1) * SECTOR_SIZE, getDword(pos).getValue());
			pos += 4;
		}

		// Добавляем остальные блоки BDD.
		if (sizeOfBBD > 0) {
			// The remaining 108 header dwords, offsets 80 to 511, name further table sectors.
			readBBDofBBD(80, 108);
		}
		if (startBBDex > 0) {
			// Each extension sector holds 127 table sector numbers, with the next extension sector
			// in its last dword.
			readBBDofBBD(startBBDex, 127);
			int nextBBDex = getDword(startBBDex + SECTOR_SIZE - 4).getValue();
			steps = 0;
			while (nextBBDex > 0 && steps++ < maxSectors) {
				readBBDofBBD((nextBBDex + 1) * SECTOR_SIZE, 127);
				nextBBDex = getDword((nextBBDex + 1) * SECTOR_SIZE + SECTOR_SIZE - 4).getValue();
			}
		}

		/////////////////////////////////////////
		// A2.загружаем маленькие блоки SDB

		// стром начало из BBD по номеру блока в startSBD.
		smallFat = new FAT();
		// Small records start with address 0; addresses are set once the mini stream is located.
		int address = bigFat.getAdres(this.startSBD);
		int next = startSBD;
		int counter = 0;
		steps = 0;
		while (address > 0 && steps++ < maxSectors) {
			for (int k = 0; k < 128; k++) {
				smallFat.addRecord(counter, 0, getDword(address).getValue());
				address += 4;
				counter++;
			}
			next = bigFat.getNextSector(next);
			if (next > 0) {
				address = bigFat.getAdres(next);
			} else {
				address = 0;
			}
		}

		// B.берем номера блоков из SDB начиная address.
		// читаем про root
		address = (startRoot + 1) * SECTOR_SIZE;
		address += 0x74;
		int sector = getDword(address).getValue();
		address = bigFat.getAdres(sector);

		int index = 0;
		steps = 0;
		while (address > 0 && steps++ < maxSectors) {
			// Eight 64-byte blocks per sector: block 9 sits at offset 64 in the second mini stream
			// sector.
			for (int offset = 0; offset < SECTOR_SIZE; offset += 64) {
				int val = smallFat.getNextSector(index);
				if (val != -1) {
					smallFat.setAdres(index, address + offset);
				}
				index++;
			}
			sector = bigFat.getNextSector(sector);
			if (sector > 0) {
				address = bigFat.getAdres(sector);
			} else {
				address = 0;
			}
		}

		/////////////////////////////////////////
		// C.загружаем каталог.			

		// стром начало из BBD по номеру блока в startRoot.
		sector = startRoot;
		address = (startRoot + 1) * SECTOR_SIZE;

		// посчитаем сколько элементов.
		int countCatalog = 0;
		// This pass only sizes root and catalogById: four 128-byte entries per sector, so three
		// sectors give 12 ids.
		steps = 0;
		while (address > 0 && steps++ < maxSectors) {
			countCatalog += 4;
			sector = bigFat.getNextSector(sector);
			if (sector > 0) {
				address = bigFat.getAdres(sector);
			} else {
				address = 0;
			}
		}

		root = new int[countCatalog];

		sector = startRoot;
		address = (startRoot + 1) * SECTOR_SIZE;

		index = 0;
		steps = 0;
		while (address > 0 && steps++ < maxSectors) {
			for (int offset = 0; offset < SECTOR_SIZE; offset += 128) {
				root[index] = address + offset;

				index++;
			}
			sector = bigFat.getNextSector(sector);
			if (sector > 0) {
				address = bigFat.getAdres(sector);
			} else {
				address = 0;
			}
		}

		catalogById = new ClsNode[countCatalog];

		// читаем про root
		address = (startRoot + 1) * SECTOR_SIZE;
		// The root entry's child link at 0x4C gives the id at the top of the entry tree.
		address += 0x4C;
		sector = getDword(address).getValue();

		node = new ClsNode(0);

		try {
			node.firstNode = createNode(sector, new ClsNode[] { node });
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// True whenever the file was loaded; an encoding failure during tree building is only
		// printed.
		return true;
	}

	/**
	 * Получить DWORD из буфера файла.
	 *
	 * @param turno
	 * @return
	 */
	private DWord getDword(int turno) {
		// Out-of-range reads yield all FF bytes, value -1, which chain walks see as an end marker
		// rather than an exception.
		if (turno < 0 || turno > fileBuf.length - 4) {
			return new DWord((byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF);
		}
		return new DWord(fileBuf[turno], fileBuf[turno + 1], fileBuf[turno + 2], fileBuf[turno + 3]);
	}

	/**
	 * Получить WORD из буфера файла.
	 *
	 * @param turno
	 * @return
	 */
	private Word getWord(int turno) {
		if (turno < 0 || turno > fileBuf.length - 2) {
			return new Word((byte) 0, (byte) 0);
		}
		return new Word(fileBuf[turno], fileBuf[turno + 1]);
	}

	/**
	 * Получить поток по имени с учетом иерархии.
	 *
	 * @param fullName
	 * @return
	 */
	public ClsNode getNode(String fullName) {
		// Compares full paths, so the name needs the leading "/" from getFullName, such as
		// "/Data"; the first match wins.
		for (int i = 0; i < catalogById.length; i++) {
			ClsNode tmp = catalogById[i];
			if (tmp != null && tmp.getFullName().equals(fullName)) {
				return tmp;
			}
		}
		return null;
	}

	/**
	 * Поиск по ИД.
	 *
	 * @param id
	 * @return
	 */
	public ClsNode getNode(int id) {
		// Id 0 and out-of-range ids give null.
		if (id > 0 && id < catalogById.length) {
			return catalogById[id];
		}
		return null;
	}

	/**
	 * Корневой узел.
	 *
	 * @return
	 */
	public ClsNode getDefaultNode() {
		return node;
	}

	/**
	 * Таблица размещния блоков.
	 *
	 */
	class FAT {

		private Hashtable<Integer, FatRecord> fat = new Hashtable<>();

		/**
		 * Таблица размещения.
		 */
		public FAT() {
		}

		/**
		 * Количество записей.
		 *
		 * @return
		 */
		int size() {
			return fat.size();
		}

		/**
		 * Есть ли в таблице блок.
		 *
		 * @param i
		 * @return
		 */
		boolean containsRecord(int i) {
			return fat.containsKey(i);
		}

		/**
		 * Добавить запись в таблицу.
		 *
		 * @param ind
		 */
		void addRecord(int ind, int adres, int next) {
			fat.put(ind, new FatRecord(adres, next));
		}

		/**
		 * Начальный адрес блока.
		 *
		 * @param i
		 * @return
		 */
		int getAdres(int i) {
			// 0 for a missing record; the walks in read then stop, since they loop only while the
			// address is positive.
			FatRecord record = fat.get(i);
			if (record == null) {
				return 0;
			}
			return record.adres;
		}

		/**
		 * Установить начальный адрес.
		 *
		 * @param i
		 * @param adres
		 */
		void setAdres(int i, int adres) {
			FatRecord record = fat.get(i);
			if (record != null) {
				record.adres = adres;
			}
		}

		/**
		 * Установить следующий блок.
		 *
		 * @param i
		 * @param next
		 */
		void setNextSector(int i, int next) {
			fat.get(i).next = next;
		}

		/**
		 * Следующий сектор.
		 *
		 * @param i
		 * @return
		 */
		int getNextSector(int i) {
			// Missing records and any next value of zero or below, including markers -1 to -4, all
			// come back as 0.
			FatRecord record = fat.get(i);
			if (record == null) {
				return 0;
			}
			int sector = record.next;
			if (sector > 0) {
				return sector;
			}
			return 0;
		}

		/**
		 * Запись FAT - таблицы.
		 *
		 */
		class FatRecord {

			/**
			 * Byte offset in fileBuf; for small blocks it stays 0 until read sets it.
			 */
			public int adres;

			public int next;

			public FatRecord(int a, int n) {
				this.adres = a;
				this.next = n;
			}
		}
	}

	/**
	 * Представление Word.
	 *
	 */
	class Word {
		// список байт с.
		protected byte b0, b1;

		public Word(byte b0, byte b1) {
			this.b0 = b0;
			this.b1 = b1;
		}

		String toHexString() {
			// The second argument prints first, so bytes 34 12 give "1234"; negative bytes print
			// as two digits, -1 as FF.
			return String.format("%2$02X%1$02X", b0, b1);
		}

		int getValue() {
			return Integer.parseInt(toHexString(), 16);
		}
	}

	/**
	 * Представление DWord.
	 *
	 */
	class DWord extends Word {
		protected byte b2, b3;

		public DWord(byte b0, byte b1, byte b2, byte b3) {
			super(b0, b1);
			this.b2 = b2;
			this.b3 = b3;
		}

		// получение величины в HEX;
		@Override
		String toHexString() {
			// High word first: bytes 01 00 00 00 give "00000001", value 1.
			return String.format("%2$02X%1$02X", b2, b3) + super.toHexString();
		}

		// получение величины.
		@Override
		int getValue() {
			// The four highest values map to -1..-4 because Integer.parseInt rejects hex above
			// 7FFFFFFF; any other value with the top bit set throws NumberFormatException.
			if (this.toHexString().equals("FFFFFFFF")) {
				return -1;
			} else if (this.toHexString().equals("FFFFFFFE")) {
				return -2;
			} else if (this.toHexString().equals("FFFFFFFD")) {
				return -3;
			} else if (this.toHexString().equals("FFFFFFFC")) {
				return -4;
			}

			return Integer.parseInt(this.toHexString(), 16);
		}
	}

}
