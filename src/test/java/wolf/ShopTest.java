package wolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The shop in a game of the first stage, with the billing stand-in answering unpaid or,
// where a test marks it so, paid.
public class ShopTest
{
	static GameCanvas canvas;
	static PlayScene play;

	@BeforeClass
	public static void start()
	{
		canvas = Phone.start(false);
		play = Phone.newGame();
	}

	@After
	public void leaveTheShop()
	{
		// Each test starts unpaid, and play is shared, so the shop is closed back to state 0 after
		// each test.
		SoundPlayer.answerPaid(false);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.untilState(play, 0);
	}

	// buys the shop's item, the shop open; answers what the shop said
	private String buy(int item)
	{
		if (play.gameState == 0) Phone.key(Phone.SOFT_LEFT);
		Phone.untilState(play, 7);
		// Clearing the message lets the wait below see only this purchase's answer.
		Phone.set(play, "message", "");
		int from = Phone.getInt(play, "shopCursor");
		for (int i = from; i < item; i++) Phone.key(Phone.DOWN);
		for (int i = from; i > item; i--) Phone.key(Phone.UP);
		Phone.until(play, "shopCursor", item);
		Phone.key(Phone.FIVE);
		Phone.until("the purchase asked or refused", new Phone.Condition() {
			public boolean holds() { return play.gameState == 8 || play.gameState == 9; }
		});
		// State 8 asks for confirmation; a refusal goes straight to state 9.
		if (play.gameState == 8) Phone.key(Phone.FIVE);
		Phone.until("the shop's answer", new Phone.Condition() {
			public boolean holds() { return play.gameState == 9 && ((String) Phone.get(play, "message")).length() > 0; }
		});
		String message = (String) Phone.get(play, "message");
		Phone.key(Phone.FIVE);
		Phone.untilState(play, 7);
		return message;
	}

	private int ammo()
	{
		return Phone.getInt(play, "ammo");
	}

	@Test
	public void anUnpaidPurchaseFailsAndGivesNothing()
	{
		play.weaponType = 0;
		assertEquals("\u8d2d\u4e70\u5931\u8d25", buy(2));
		assertEquals(0, play.weaponType);
		assertEquals("\u8d2d\u4e70\u5931\u8d25", buy(9));
	}

	@Test
	public void paidWeaponsComeWithAmmunitionUpTo999()
	{
		SoundPlayer.answerPaid(true);
		play.weaponType = 0;
		assertEquals("\u8d2d\u4e70\u6210\u529f", buy(2));
		assertEquals(1, play.weaponType);
		assertEquals(40, ammo());
		Phone.set(play, "ammo", new Integer(950));
		// 950 plus this item's ammunition is held at 999.
		buy(3);
		assertEquals(999, ammo());
		assertEquals("\u6563\u5f39\u67aa\u5f39\u836f\u8fbe\u5230\u4e0a\u9650", buy(2));
		buy(7);
		assertEquals(3, play.weaponType);
		assertEquals(100, ammo());
	}

	@Test
	public void paidGrenadesStopAt99()
	{
		SoundPlayer.answerPaid(true);
		Phone.set(play, "bombCount", new Integer(80));
		buy(8);
		assertEquals(90, Phone.getInt(play, "bombCount"));
		buy(9);
		assertEquals(99, Phone.getInt(play, "bombCount"));
		assertEquals("\u624b\u96f7\u6570\u91cf\u8fbe\u5230\u4e0a\u9650", buy(8));
	}

	@Test
	public void paidArmourStopsAtSixAndTheTankOnce()
	{
		SoundPlayer.answerPaid(true);
		// From 3, the armour item raises both the maximum and the count left to 6, the limit.
		PlayScene.maxBombs = 3;
		buy(0);
		assertEquals(6, PlayScene.maxBombs);
		assertEquals(6, PlayScene.bombsLeft);
		assertEquals("\u62a4\u7532\u7b49\u7ea7\u5df2\u5230\u4e0a\u9650", buy(0));
		play.weaponType = 2;
		// Taking the tank keeps the weapon held before it, 2, and switches to weapon 3.
		buy(1);
		assertTrue(play.armored);
		assertEquals(3, play.weaponType);
		assertEquals(2, play.armoredWeaponType);
		assertEquals(10, play.armorHp);
		assertEquals("\u5df2\u5904\u4e8e\u9a7e\u9a76\u5766\u514b\u72b6\u6001", buy(1));
		// In the tank a weapon item changes the kept weapon, not the tank's.
		buy(3);
		assertEquals(1, play.armoredWeaponType);
		assertEquals(100, ammo());
		// Leaves the tank so later tests on the shared game start on foot.
		play.armored = false;
	}
}
