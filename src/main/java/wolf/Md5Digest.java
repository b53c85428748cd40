/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. md5Hex pads
 * the characters into 16-word blocks and runs four rounds through ff, gg, hh and ii, which all
 * funnel into transform. It then chains the state from block to block. Every addition goes through
 * addUnsigned, and toHex writes each state word byte by byte, lowest byte first.
 */
package wolf;

public final class Md5Digest {

	// MD5 基本运算：两次相加、循环左移 s 位，再加上 b
	private int transform(int q, int a, int b, int x, int s, int t) {
		// Adds a, the round-function value q, message word x and constant t, then rotates the sum
		// left by s bits (s ranges from 4 to 23 in the calls below) and adds b.
		int sum = addUnsigned(addUnsigned(a, q), addUnsigned(x, t));
		return addUnsigned(sum << s | sum >>> 32 - s, b);
	}

	/**
	 * Round-one function: takes c's bits where b is set and d's bits where b is clear.
	 */
	private int ff(int a, int b, int c, int d, int k, int s, int t) {
		return transform((b & c) | (~b & d), a, b, k, s, t);
	}

	/**
	 * Round-two function: takes b's bits where d is set and c's bits where d is clear.
	 */
	private int gg(int a, int b, int c, int d, int k, int s, int t) {
		return transform((b & d) | (c & ~d), a, b, k, s, t);
	}

	/**
	 * Round-three function: bitwise parity of b, c and d.
	 */
	private int hh(int a, int b, int c, int d, int k, int s, int t) {
		return transform(b ^ c ^ d, a, b, k, s, t);
	}

	/**
	 * Round-four function: c XOR (b OR NOT d).
	 */
	private int ii(int a, int b, int c, int d, int k, int s, int t) {
		return transform(c ^ (b | ~d), a, b, k, s, t);
	}

	public final String md5Hex(String input) {
		int strlen = input.length();
		// The block count leaves room for the 0x80 marker byte and the 8-byte length. For example,
		// 55 characters give (63>>6)+1 = 1 block, while 56 give (64>>6)+1 = 2 blocks.
		int u = (strlen + 8) >> 6;
		int numblk = u + 1;
		int[] x = new int[numblk << 4];
		int byteCount = 0;
		for (int ptr = 0; ptr < (numblk << 4); ptr++) {
			x[ptr] = 0;
		}
		for (byteCount = 0; byteCount < input.length(); byteCount++) {
			// Packs characters little-endian, four per int: character n is shifted left by 8*(n%4)
			// into word n/4.
			x[byteCount >> 2] |= (input.charAt(byteCount) << ((byteCount % 4) << 3));
		}
		// Puts the 0x80 marker in the byte right after the last character.
		x[byteCount >> 2] |= (0x80 << ((byteCount % 4) << 3));
		// Stores the message length in bits in the second-to-last word; the last word stays 0.
		x[(numblk << 4) - 2] = input.length() << 3;

		int a = 0x67452301; // (int) 1732584193L;
		int b = 0xEFCDAB89; // (int) -271733879;
		int c = 0x98BADCFE; // (int) -1732584194;
		int d = 0x10325476; // (int) 271733878;
		int olda;
		int oldb;
		int oldc;
		int oldd;
		// Processes one 16-word block per pass; the saved state is added back at the end so each
		// block's result chains into the next.
		for (int i = 0; i < x.length; i += 16) {
			olda = a;
			oldb = b;
			oldc = c;
			oldd = d;
			a = ff(a, b, c, d, x[i + 0], 7, 0xD76AA478); // (int) -680876936
			d = ff(d, a, b, c, x[i + 1], 12, 0xE8C7B756); // (int)-389564586
			c = ff(c, d, a, b, x[i + 2], 17, 0x242070DB); // 606105819
			b = ff(b, c, d, a, x[i + 3], 22, 0xC1BDCEEE); // (int)-1044525330
			a = ff(a, b, c, d, x[i + 4], 7, 0xF57C0FAF); // (int)-176418897
			d = ff(d, a, b, c, x[i + 5], 12, 0x4787C62A); // 1200080426
			c = ff(c, d, a, b, x[i + 6], 17, 0xA8304613); // (int)-1473231341
			b = ff(b, c, d, a, x[i + 7], 22, 0xFD469501); // (int)-45705983
			a = ff(a, b, c, d, x[i + 8], 7, 0x698098D8); // 1770035416
			d = ff(d, a, b, c, x[i + 9], 12, 0x8B44F7AF); // (int)-1958414417
			c = ff(c, d, a, b, x[i + 10], 17, 0xFFFF5BB1); // (int)-42063
			b = ff(b,c,d,a,x[i+11],22,-1990404162);
			a = ff(a,b,c,d,x[i+12],7,1804603682);
			d = ff(d,a,b,c,x[i+13],12,-40341101);
			c = ff(c,d,a,b,x[i+14],17,-1502002290);
			b = ff(b,c,d,a,x[i+15],22,1236535329);
			a = gg(a, b, c, d, x[i + 1], 5, -165796510);
			d = gg(d,a,b,c,x[i+6],9,-1069501632);
			c = gg(c,d,a,b,x[i+11],14,643717713);
			b = gg(b,c,d,a,x[i+0],20,-373897302);
			a = gg(a,b,c,d,x[i+5],5,-701558691);
			d = gg(d,a,b,c,x[i+10],9,38016083);
			c = gg(c,d,a,b,x[i+15],14,-660478335);
			b = gg(b, c, d, a, x[i+4], 20, -405537848);
			a = gg(a,b,c,d,x[i+9],5,568446438);
			d = gg(d,a,b,c,x[i+14],9,-1019803690);
			c = gg(c,d,a,b,x[i+3],14,-187363961);
			b = gg(b,c,d,a,x[i+8],20,1163531501);
			a = gg(a, b, c, d, x[i + 13], 5, -1444681467);
			d = gg(d,a,b,c,x[i+2],9,-51403784);
			c = gg(c,d,a,b,x[i+7],14,1735328473);
			b = gg(b,c,d,a,x[i+12],20,-1926607734);
			a = hh(a,b,c,d,x[i+5],4,-378558);
			d = hh(d,a,b,c,x[i+8],11,-2022574463);
			c = hh(c, d, a, b, x[i + 11], 16, 1839030562);
			b = hh(b, c, d, a, x[i + 14], 23, -35309556);
			a = hh(a,b,c,d,x[i+1],4,-1530992060);
			d = hh(d, a, b, c, x[i + 4], 11, 1272893353);
			c = hh(c, d, a, b, x[i + 7], 16, -155497632);
			b = hh(b, c, d, a, x[i + 10], 23, -1094730640);
			a = hh(a, b, c, d, x[i + 13], 4, 681279174);
			d = hh(d, a, b, c, x[i], 11, -358537222);
			c = hh(c, d, a, b, x[i + 3], 16, -722521979);
			b = hh(b, c, d, a, x[i + 6], 23, 76029189);
			a = hh(a, b, c, d, x[i + 9], 4, -640364487);
			d = hh(d, a, b, c, x[i + 12], 11, -421815835);
			c = hh(c,d,a,b,x[i+15],16,530742520);
			b = hh(b,c,d,a,x[i+2],23,-995338651);
			a = ii(a,b,c,d,x[i+0],6,-198630844);
			d = ii(d,a,b,c,x[i+7],10,1126891415);
			c = ii(c,d,a,b,x[i+14],15,-1416354905);
			b = ii(b,c,d,a,x[i+5],21,-57434055);
			a = ii(a,b,c,d,x[i+12],6,1700485571);
			d = ii(d,a,b,c,x[i+3],10,-1894986606);
			c = ii(c, d, a, b, x[i + 10], 15, -1051523);
			b = ii(b,c,d,a,x[i+1],21,-2054922799);
			a = ii(a, b, c, d, x[i + 8], 6, 1873313359);
			d = ii(d, a, b, c, x[i + 15], 10, -30611744);
			c = ii(c, d, a, b, x[i + 6], 15, -1560198380);
			b = ii(b, c, d, a, x[i + 13], 21, 1309151649);
			a = ii(a, b, c, d, x[i + 4], 6, -145523070);
			d = ii(d, a, b, c, x[i + 11], 10, -1120210379);
			c = ii(c, d, a, b, x[i + 2], 15, 718787259);
			b = ii(b,c,d,a,x[i+9],21,-343485551);

			a = addUnsigned(a, olda);
			b = addUnsigned(b, oldb);
			c = addUnsigned(c, oldc);
			d = addUnsigned(d, oldd);
		}
		return toHex(a) + toHex(b) + toHex(c) + toHex(d);
	}

	// 整数按字节转16进制字符串
	private String toHex(int val) {
		String res = "";
		int val1 = 0;
		int val2 = 0;
		// Emits bytes from lowest to highest, each as its high nibble then its low nibble, so
		// 0x12345678 becomes "78563412".
		for (int j = 0; j <= 3; j++) {
			val2 = ((val >> (j << 3)) & 0x0f);
			val1 = ((val >> ((j << 3) + 4)) & 0x0f);
			res = res + hexDigits.charAt(val1) + hexDigits.charAt(val2);
		}
		return res;
	}

	// 两个整数相加（分开处理符号位）
	private static int addUnsigned(int lX, int lY) {
		int lX4 = (lX & 0x7FFFFFFF);
		int lY4 = (lY & 0x7FFFFFFF);
		int lX8 = (lX & 0x80000000);
		int lY8 = (lY & 0x80000000);
		// Adds the low 31 bits, then XORs in both sign bits, which gives the same result as
		// ordinary wrapping int addition. For example, 0x80000000 plus 0x80000000 gives 0 + 0 with
		// the two sign bits cancelling, so 0.
		int lResult = (lX4 + lY4) ^ lX8 ^ lY8;

		return lResult;
	}
	
	/**
	 * Lowercase digit table indexed by nibble value.
	 */
	private String hexDigits = "0123456789abcdef";
	
}
