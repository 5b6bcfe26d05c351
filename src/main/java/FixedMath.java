/**
 * Fixed point commons used in the game
 */

public final class FixedMath {
	/**
	 * One full turn is 256 angle units and values are scaled so 256 means 1.0; the peak of 256
	 * sits around index 64, the quarter turn.
	 */
	private static final short[] sineTable = {
			0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104,
			109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177,
			181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229,
			231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254,
			255, 255, 256, 256, 256, 256, 256, 255, 255, 254, 253, 252, 251, 250,
			248, 247, 245, 243, 241, 239, 237, 234, 231, 229, 226, 223, 220, 216,
			213, 209, 206, 202, 198, 194, 190, 185, 181, 177, 172, 167, 162, 157,
			152, 147, 142, 137, 132, 126, 121, 115, 109, 104, 98, 92, 86, 80, 74,
			68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6, 0,
			-6, -13, -19, -25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92, -98, -104,
			-109, -115, -121, -126, -132, -137, -142, -147, -152, -157, -162, -167, -172, -177,
			-181, -185, -190, -194, -198, -202, -206, -209, -213, -216, -220, -223, -226, -229,
			-231, -234, -237, -239, -241, -243, -245, -247, -248, -250, -251, -252, -253, -254,
			-255, -255, -256, -256, -256, -256, -256, -255, -255, -254, -253, -252, -251, -250,
			-248, -247, -245, -243, -241, -239, -237, -234, -231, -229, -226, -223, -220, -216,
			-213, -209, -206, -202, -198, -194, -190, -185, -181, -177, -172, -167, -162, -157,
			-152, -147, -142, -137, -132, -126, -121, -115, -109, -104, -98, -92, -86, -80, -74,
			-68, -62, -56, -50, -44, -38, -31, -25, -19, -13, -6};
	/**
	 * State of a 48-bit linear congruential generator that uses the multiplier and increment of
	 * java.util.Random, seeded from the clock.
	 */
	private static long seed = System.currentTimeMillis();

	public static final int abs(int v) {
		return v >= 0 ? v : -v;
	}

	public static final int max(int a, int b) {
		return a >= b ? a : b;
	}

	public static final int min(int a, int b) {
		return a < b ? a : b;
	}

	public static final int random(int max) {
		seed = (seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL);
		// Bits 17 to 47 of the seed fit in a non-negative int, so the result is 0 to max - 1; a
		// max of 0 throws ArithmeticException.
		return (int) (seed >>> 17) % max;
	}

	/**
	 * The same step as random; returns the top bits of the 48-bit seed, 0 to 2^bits - 1.
	 */
	public static final int randomBits(int bits) {
		seed = (seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL);
		return (int) (seed >>> 48 - bits);
	}

	public static final int sin(int a) {
		return sineTable[(a & 0xFF)];
	}

	public static final int cos(int a) {
		// Adding a quarter turn of 64 gives the cosine: cos(0) reads index 64, which is 256.
		return sineTable[(a + 64 & 0xFF)];
	}

	public static final int asin(int v) {
		// Binary search over the rising quarter keeps sineTable[i] below v and sineTable[k] at or
		// above it, and returns i once they are adjacent. For example, v 128 lies between 126 at
		// index 21 and 132 at 22, so the result is 21, and values over 256 give 63. A v of zero or
		// less is negated and mapped to 256 - j, so 0 yields 256, the same angle as 0 after &
		// 0xFF.
		int i = 0;
		int j = 32;
		int k = 64;
		int m = 0;

		if (v > 0) {
			m = 0;
		} else {
			m = 1;
			v = -v;
		}

		do {
			if (sineTable[j] >= v) {
				k = j;
			} else {
				i = j;
			}
		} while ((j = i + k >> 1) != i);

		if (m != 0) {
			j = 256 - j;
		}
		return j;
	}

	public static final int atan2(int y, int x) {
		int c;
		int r;
		// A zero vector gives 0; otherwise x times 256 over the estimated length is taken as the
		// sine, and y < 0 reflects the angle into the other half turn with 128 - r.
		if ((c = approxLength(y, x)) == 0) {
			r = 0;
		} else {
			r = asin((x << 8) / c);
			if (y < 0)
				r = 128 - r;
		}
		return r;
	}

	public static final int sqrt(int v) {
		// Unrolled digit-by-digit integer square root: each step tests one result bit from high to
		// low while i holds twice the partial root. The result is floor(sqrt(v)), e.g. 15 gives 3,
		// and a negative v fails every test and gives 0.
		int value = v;
		int i = 0;
		int j = 0;

		if (value >= 1073741824) {
			value -= 1073741824;
			i = 65536;
		}

		if (value >= (j = (i | 0x4000) << 14)) {
			value -= j;
			i |= 32768;
		}

		if (value >= (j = (i | 0x2000) << 13)) {
			value -= j;
			i |= 16384;
		}

		if (value >= (j = (i | 0x1000) << 12)) {
			value -= j;
			i |= 8192;
		}

		if (value >= (j = (i | 0x800) << 11)) {
			value -= j;
			i |= 4096;
		}

		if (value >= (j = (i | 0x400) << 10)) {
			value -= j;
			i |= 2048;
		}

		if (value >= (j = (i | 0x200) << 9)) {
			value -= j;
			i |= 1024;
		}

		if (value >= (j = (i | 0x100) << 8)) {
			value -= j;
			i |= 512;
		}

		if (value >= (j = (i | 0x80) << 7)) {
			value -= j;
			i |= 256;
		}

		if (value >= (j = (i | 0x40) << 6)) {
			value -= j;
			i |= 128;
		}

		if (value >= (j = (i | 0x20) << 5)) {
			value -= j;
			i |= 64;
		}

		if (value >= (j = (i | 0x10) << 4)) {
			value -= j;
			i |= 32;
		}

		if (value >= (j = (i | 0x8) << 3)) {
			value -= j;
			i |= 16;
		}

		if (value >= (j = (i | 0x4) << 2)) {
			value -= j;
			i |= 8;
		}

		if (value >= (j = (i | 0x2) << 1)) {
			value -= j;
			i |= 4;
		}

		if (value >= (i | 0x1)) {
			i |= 2;
		}

		return i >> 1;
	}

	public static final long sqrtLong(long v) {
		long value = v;
		long temp = value;
		int result = 0;
		// Counts base-4 digits of v to find the highest result bit, then settles bits downward by
		// the same method as sqrt.
		while (temp > 3L) {
			temp >>= 2;
			result++;
		}

		long root = 0L;
		while (result >= 0) {
			long newRoot = (root | 1 << result) << result;
			if (value >= newRoot) {
				root |= 2 << result;
				value -= newRoot;
			}
			result--;
		}

		return root >> 1;
	}

	public static final int hypot(int x, int y) {
		return sqrt(x * x + y * y);
	}

	/**
	 * The same length as hypot, with the squares summed in long: hypot's int sum overflows once a
	 * component passes 46340.
	 */
	public static final int length(int x, int y) {
		return (int) sqrtLong((long) x * x + (long) y * y);
	}

	public static final int length3(int x, int y, int z) {
		// As in hypot, the sum of squares is formed in int.
		return sqrt(x * x + y * y + z * z);
	}

	public static final int maxAbs(int x, int y) {
		if (x < 0)
			x = -x;
		if (y < 0)
			y = -y;
		return x > y ? x : y;
	}

	public static final int approxLength(int x, int y) {
		if (x < 0)
			x = -x;
		if (y < 0)
			y = -y;
		// Estimates the Euclidean length as (123 * larger + 51 * smaller) / 128, about 0.96 and
		// 0.40 times each; (3, 4) gives 645 >> 7 = 5.
		return x > y ? (x * 123 + y * 51 >> 7) : (y * 123 + x * 51 >> 7);
	}

	public static final int approxLength3(int x, int y, int z) {
		if (x < 0)
			x = -x;
		if (y < 0)
			y = -y;
		if (z < 0)
			z = -z;
		int val;
		if (x > y) {
			val = x * 123 + y * 51 >> 7;
		} else
			val = y * 123 + x * 51 >> 7;
		// The 2D estimate is folded with z by the same formula.
		if (z > val)
			val = z * 123 + val * 51 >> 7;
		else {
			val = val * 123 + z * 51 >> 7;
		}
		return val;
	}

	// the radius is fixed at 62; the parameter is ignored
	public static final boolean segmentNearPoint(int px, int py, int aX, int aY, int bX, int bY, int radius) {
		int ax = bX - aX;
		int ay = aY - bY;
		int bx = 13440 - aX;
		int by = py - aY;
		// With P = (13440, py) and ay being aY - bY, the first test is the dot product of AB with
		// AP being non-negative. The second is that of AB with BP being non-positive, and ax * by
		// + ay * bx is the cross product of AB and AP, so the last test bounds the distance to the
		// line by 62. A zero-length segment falls back to the plain distance from A.
		if ((ax != 0) || (ay != 0)) {
			if ((ax * bx >= ay * by) && (ax * (13440 - bX) <= ay * (py - bY)) && (abs(ax * by + ay * bx) < 62 * approxLength(ax, ay))) {
				return true;
			}
			return false;
		}
		if (approxLength(bx, by) < 62)
			return true;
		return false;
	}
	
	public static final boolean segmentsIntersect(int aX1, int aY1, int aX2, int aY2, int bX1, int bY1, int bX2, int bY2)
	{

		// (nx, ny) is a normal to segment A and c1 its value on A's line, so b and d give the side
		// of each B endpoint. Each segment must split the other's endpoints; a point exactly on
		// the line counts with the lower side, so collinear segments return false.
		int nx = aY2 - aY1;
		int ny = aX1 - aX2;
		int c1 = nx * aX1 + ny * aY1;
		boolean b = nx * bX1 + ny * bY1 > c1;
		boolean d = nx * bX2 + ny * bY2 > c1;

		if (b ^ d) {
			nx = bY2 - bY1;
			ny = bX1 - bX2;
			c1 = nx * bX1 + ny * bY1;
			b = nx * aX1 + ny * aY1 > c1;
			d = nx * aX2 + ny * aY2 > c1;
			return (b ^ d);
		}

		return false;
	}

	public static final boolean lineCrossesSegment(int aX, int aY, int bX, int bY, int cX, int cY, int dX, int dY)
	{
		int val = dX * (aY - cY) - dY * (aX - cX);
		int val2 = dY * (bX - aX) - dX * (bY - aY);

		// The line through (cX, cY) with direction (dX, dY) meets a + t(b - a) at t = val / val2.
		// Equal sign bits and |val| < |val2| accept t from above 0 to below 1, plus t = 0 when
		// val2 is positive; parallel input makes val2 0 and returns false.
		return ((val & 0x80000000) == (val2 & 0x80000000)) && (abs(val) < abs(val2));
	}

	public static final boolean isNearLine(int x1, int y1, int z1, int x2, int y2, int z2, int dx, int dy, int dz, int radius) {
		int sx = x1 - x2;
		int sy = y1 - y2;
		int sz = z1 - z2;
		int ex = x2 - dx;
		int ey = y2 - dy;
		int ez = z2 - dz;
		// |s|²|e|² − (s·e)² equals |s × e|², so the test asks whether point (dx, dy, dz) lies
		// within radius of the line through the two points. Each squared term is shifted right by
		// 8 to keep the products smaller, and both sides carry the same scale.
		int len2 = sx * sx + sy * sy + sz * sz >> 8;

		int lineLen2 = ex * ex + ey * ey + ez * ez >> 8;
		int r2 = radius * radius >> 8;
		int slen = sx * ex + sy * ey + sz * ez >> 8;

		if (lineLen2 * len2 - slen * slen < len2 * r2)
			return true;
		return false;
	}

	public static final int[] solveIntersection(int sx, int sy, int ex, int ey, int dX, int dY, int dx, int dy) {
		int a = (dy - dY) * -350 >> 8;
		int b = (dx - dX) * -15090 >> 8;
		int k = b - a;
		int[] r = new int[2];
		// When k is 0 the new array stays {0, 0}; otherwise both coordinates are ratios over k.
		if (k != 0) {
			r[0] = (b * 14800 - a * dX + ((dx - dX) * -350 >> 8) * (dY - 7240)) / k;
			r[1] = (b * dY - a * 7240 + ((dy - dY) * -15090 >> 8) * (dX - 14800)) / k;
		}
		return r;
	}
}
