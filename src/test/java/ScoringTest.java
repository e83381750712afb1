import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScoringTest {
	private static final Pile[] piles = new Pile[4];

	@BeforeClass
	public static void loadTable() throws Exception {
		Host.start();
		new GameCanvas(); // seeds GameCanvas.randomRange, which deal uses
		// The fan table comes from resource 12 of the 'r' image bank; each pattern's row holds 81
		// entries.
		DealLogic.loadFanTable(new ImageBank('r', 0, 0).open(12));
		for (int s = 0; s < 4; s++) {
			piles[s] = new Pile((byte) s);
		}
		// One deal fills the wall; table() only rewinds wallPos, so these tiles serve every test.
		DealLogic.deal(piles, 0, null, -1);
	}

	// deal's wall from 0 (every kind still has copies in it), empty hands, seat 1 wins, dealer 0, wind 东.
	@Before
	public void table() {
		DealLogic.reset();
		DealLogic.wallPos = 0;
		// 136 tiles at 0 to 135; a wallPos of 136 means the wall is used up.
		DealLogic.wallEnd = 135;
		for (int s = 0; s < 4; s++) {
			piles[s].hand = new long[4];
			piles[s].meldCount = 0;
		}
		DealLogic.dealer = 0;
		DealLogic.wind = 0;
		DealLogic.winner = 1;
	}

	private static int win(String letters, char tile) {
		// Letters map to tile codes by subtracting 64: 'A' is 0x01, 'Q' 0x11, 'a' 0x21, 'q' 0x31.
		// Mask 31 admits every shape, and winType reports one bit of it.
		DealLogic.checkWin(Host.hand(letters), tile - 64, 31);
		return DealLogic.winType;
	}

	// Scores seat 1 holding letters and the given melds, winning on tile with flags.
	private static int[] score(String letters, char tile, int flags, int... melds) {
		Pile p = piles[1];
		p.hand = Host.hand(letters);
		for (int i = 0; i < melds.length; i++) {
			// Melds go from index 1, as in Pile's meld slots.
			p.melds[i + 1] = melds[i];
		}
		p.meldCount = melds.length;
		DealLogic.scoreWin(p, tile - 64, flags);
		// The array is shared and refilled by each scoreWin call, so read it before scoring again.
		return DealLogic.fanCounts;
	}

	@Test
	public void checkWinShapes() {
		assertEquals(1, win("ABCQRSabcwwtt", 't'));
		assertEquals(1, win("ABCQRSa", 'a'));              // two melds: 8 concealed tiles
		assertEquals(0, win("ABCQRSabcwwtt", 'u'));
		assertEquals(1, win("AABBCCQQRRSSt", 't'));         // also seven pairs: the lowest bit wins
		// Mask 2 admits seven pairs alone, so the same hand now reports 2.
		DealLogic.checkWin(Host.hand("AABBCCQQRRSSt"), 't' - 64, 2);
		assertEquals(2, DealLogic.winType);
		assertEquals(2, win("AAAAQQaaqqrrs", 's'));         // four copies are two pairs
		assertEquals(4, win("AIQYaiqrstuvw", 'A'));
		assertEquals(8, win("ADGRUcfqrstuv", 'w'));         // 七星不靠
		assertEquals(8, win("ADGRUcfiqrstu", 'v'));         // 全不靠
		assertEquals(16, win("ADGRUXcfiCCCq", 'q'));        // 组合龙 + set + pair
		assertEquals(16, win("ADGRUXcfiq", 'q'));           // 11 tiles beside a meld
		assertEquals(0, win("ADGRUXcgiCCCq", 'q'));
		long[] h = Host.hand("AAAABCDEFGHII");
		long[] copy = h.clone();
		DealLogic.checkWin(h, 'I' - 64, 31);
		assertEquals(1, DealLogic.winType);
		// checkWin has to leave the hand array as it found it.
		assertArrayEquals(copy, h);
		DealLogic.checkWin(h, 'A' - 64, 31);                // a fifth copy
		assertEquals(0, DealLogic.winType);
		DealLogic.checkWin(h, -1, 31);
		assertEquals(0, DealLogic.winType);
		DealLogic.wallPos = 136;
		DealLogic.checkWin(h, 'I' - 64, 31);
		// With the wall used up, checkWin sets 8 in winFlags.
		assertEquals(8, DealLogic.winFlags);
	}

	@Test
	public void isReadyUsesSpecialShapesOnlyWithoutMelds() {
		// These values are set so the test can show isReady leaves winType and winFlags alone.
		DealLogic.winType = 4;
		DealLogic.winFlags = 16;
		assertTrue(DealLogic.isReady(Host.hand("ABCQRSabcwwtt"), false));
		assertEquals(4, DealLogic.winType);
		assertEquals(16, DealLogic.winFlags);
		// True admits the special shapes; the test's name ties that to a hand without melds.
		assertFalse(DealLogic.isReady(Host.hand("ACEGIRTVXbdfh"), true));
		assertTrue(DealLogic.isReady(Host.hand("AACCQQSSaaccq"), true));   // seven pairs only
		assertFalse(DealLogic.isReady(Host.hand("AACCQQSSaaccq"), false));
	}

	@Test
	public void exclusions() {
		int[] c = score("AAABCDEFGHIII", 'E', 1);          // 九莲宝灯 clears 清一色, 门前清, 无字
		assertEquals(1, c[4]);
		assertEquals(0, c[22] + c[62] + c[76]);
		c = score("BCDBCDEFGHHHI", 'I', 1);                // 清一色 clears 无字
		assertEquals(1, c[22]);
		assertEquals(0, c[76]);
		c = score("AACCQQSSaaccq", 'q', 1);                // 七对 clears 门前清 and 单钓将
		assertEquals(1, c[19]);
		assertEquals(0, c[62] + c[79]);
		c = score("bbbcccdddhhvv", 'v', 1);                // 绿一色 clears 混一色
		assertEquals(1, c[3]);
		assertEquals(0, c[49]);
		c = score("uuuvvwwqqq", 'v', 1, 0x101);            // 小三元 clears 双箭刻 and 箭刻
		assertEquals(1, c[10]);
		assertEquals(0, c[54] + c[59]);
	}

	@Test
	public void repeatableCounts() {
		int[] c = score("AAAABCQQQQRSa", 'a', 1);          // 四归一 twice
		assertEquals(2, c[64]);
		c = score("AAAIIIQQQbcdY", 'Y', 1);                // terminal pungs: 幺九刻 ×3
		assertEquals(3, c[73]);
		c = score("rrrbcde", 'e', 1, 0x219, 0x311);        // 南 pung is neither wind; 明杠 once
		assertEquals(3, c[73]);
		assertEquals(1, c[74]);
		c = score("ABCBCDCDEQ", 'Q', 1, 0x121);            // 一色三步高 uses its chows: no 喜相逢
		assertEquals(1, c[30]);
		assertEquals(0, c[70]);
		c = score("ABCGHqq", 'I', 1, 0x101, 0x107);        // two pairs of chows
		assertEquals(2, c[69] + c[72]);
	}

	@Test
	public void selfDrawAndDiscardFlags() {
		String h = "ABCQRSabcwwtt";
		// Flag 1 is a discard win and 2 a self-draw; with no melds a self-draw scores 56 in place
		// of 62, and 80 appears only beside an exposed meld.
		int[] c = score(h, 't', 1);
		assertEquals(1, c[62]);
		assertEquals(0, c[56] + c[80]);
		c = score(h, 't', 2);
		assertEquals(1, c[56]);
		assertEquals(0, c[62] + c[80]);
		c = score("QRSabcwwtt", 't', 2, 0x101);
		assertEquals(1, c[80]);
		// Adding 8 (the last tile) gives 44 on a self-draw and 45 on a discard.
		assertEquals(1, score(h, 't', 2 | 8)[44]);
		assertEquals(1, score(h, 't', 1 | 8)[45]);
		c = score(h, 't', 2 | 16);
		assertEquals(1, c[46]);
		assertEquals(1, c[56]);
		DealLogic.wallPos = 136;                            // no copy left: 和绝张, unless robbing
		c = score("BCQRSabcwwttt", 'D', 1);
		assertEquals(1, c[58]);
		// 5 is a discard plus 4, robbing a kong: 47 replaces 58.
		c = score("BCQRSabcwwttt", 'D', 5);
		assertEquals(1, c[47]);
		assertEquals(0, c[58]);
	}

	@Test
	public void waitsAndFallback() {
		assertEquals(1, score("ABQRSabcwwttt", 'C', 1)[77]);
		assertEquals(1, score("ACQRSabcwwttt", 'B', 1)[78]);
		assertEquals(1, score("ABCQRSabcwttt", 'w', 1)[79]);
		int[] c = score("BCQRSabcwwttt", 'D', 1);
		assertEquals(0, c[77] + c[78] + c[79]);
		c = score("TTTUVfghqq", 'W', 1, 0x102);            // no pattern: 无番和
		assertEquals(1, c[43]);
		// 无番和 alone is worth 8; winMelds[0] holds the pair as type 4 with its tile, and revealed
		// counts the one exposed meld.
		assertEquals(8, DealLogic.total);
		assertEquals(1, DealLogic.fanKinds);
		assertEquals(1, DealLogic.revealed);
		assertEquals(0x431, DealLogic.winMelds[0]);
		assertEquals(0x102, DealLogic.winMelds[1]);
	}
}
