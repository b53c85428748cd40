package wolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.security.MessageDigest;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

// ScoreMenu, the stage result forms, as the canvas created it.
public class ScoreTest
{
	static GameCanvas canvas;
	static ScoreMenu scores;

	@BeforeClass
	public static void start()
	{
		canvas = Phone.start(false);
		scores = canvas.scoreBoard;
		scores.setBackScreen(canvas);
	}

	private static String md5(String text) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("ISO-8859-1"));
		StringBuffer hex = new StringBuffer();
		// Setting bit 8 before cutting the first digit keeps a leading zero: 0x0A gives "10a",
		// then "0a".
		for (int i = 0; i < digest.length; i++) hex.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1));
		return hex.toString();
	}

	@Test
	public void eachStageKeepsItsBestAndTheTotalAndPercentFollow() throws Exception
	{
		scores.showLevelResult(3, 900);
		// The lower second score must not replace the stage's best of 900.
		scores.showLevelResult(3, 300);
		String text = Phone.form("\u672c\u6b21\u5f97\u5206:300");
		assertTrue(text, text.indexOf("\u672c\u5173\u6700\u9ad8\u5206:900") >= 0);
		scores.showLevelResult(4, 700);
		text = Phone.form("\u7d2f\u8ba1\u6700\u9ad8\u5206:" + total());
		// The percent is the sum of all stage bests divided by 200.
		assertTrue(text, text.indexOf("QQ\u6e38\u620f\u79ef\u5206:" + total() / 200) >= 0);
		// A new ScoreMenu on the same store name must read the best saved by the first.
		ScoreMenu again = new ScoreMenu(canvas.midlet, "GoGoGoScore");
		again.loadScores(6, 1);
		assertEquals(900, ((int[]) Phone.get(again, "levelScores"))[3]);
		scores.showLevelResult(5, 30000);
		// 30000 alone gives 150, which is shown capped at 100.
		Phone.form("QQ\u6e38\u620f\u79ef\u5206:100");
		Phone.command("\u8fd4\u56de\u6e38\u620f");
		Phone.untilCanvas();
		((int[]) Phone.get(scores, "levelScores"))[5] = 0;
	}

	@Test
	public void uploadSendsTheSignedLineWithTheNumberCutAt13() throws Exception
	{
		((int[]) Phone.get(scores, "levelScores"))[0] = 2400;
		scores.showLevelResult(0, 100);
		Phone.form("\u672c\u6b21\u5f97\u5206:100");
		int percent = Math.min(100, total() / 200);
		Phone.command("\u514d\u8d39\u4e0a\u4f20");
		Phone.until("the number's form", new Phone.Condition() {
			public boolean holds() { return Phone.current() instanceof Form && ((Form) Phone.current()).get(0) instanceof TextField; }
		});
		((TextField) ((Form) Phone.current()).get(0)).setString("12345678");
		upload(null, null);
		String sign = md5("" + percent);
		// The signature is the first two and the last two hex digits of the MD5 of the percent.
		assertEquals("66 12 802 12345678 " + percent + " " + sign.substring(0, 2) + sign.substring(30) + "#Z600", Phone.get(scores, "uploadPayload"));
		// A 15-digit number is sent cut to its first 13 digits.
		upload("123456789012345", new Integer(7));
		sign = md5("7");
		assertEquals("66 12 802 1234567890123 7 " + sign.substring(0, 2) + sign.substring(30) + "#Z600", Phone.get(scores, "uploadPayload"));
		upload("", new Integer(7));
		// An empty number is sent as 0.
		assertTrue(((String) Phone.get(scores, "uploadPayload")).startsWith("66 12 802 0 7 "));
		Phone.command("QQ\u624b\u6e38PK\u53f0");
		Phone.form("\u8bbf\u95ee\u7f51\u7ad9");
		Phone.command("\u8fd4\u56de\u6e38\u620f");
		Phone.untilCanvas();
	}

	// an upload, through the number form's OK when number is null, else submitScore itself;
	// waits for that upload's own result form
	private void upload(String number, Integer percent) throws Exception
	{
		// Waiting for a form other than this one keeps an earlier result form from passing for
		// this upload's result.
		final Displayable before = Phone.current();
		if (number == null) Phone.command("\u786e\u5b9a");
		else
		{
			Method submit = ScoreMenu.class.getDeclaredMethod("submitScore", new Class[] { String.class, int.class });
			submit.setAccessible(true);
			submit.invoke(scores, new Object[] { number, percent });
		}
		Phone.until("the upload's result", new Phone.Condition() {
			public boolean holds() { return Phone.current() != before && Phone.current() instanceof Form && Phone.formText().indexOf("\u606d\u559c\u60a8") >= 0; }
		});
	}

	private int total()
	{
		int[] level = (int[]) Phone.get(scores, "levelScores");
		int sum = 0;
		for (int i = 0; i < level.length; i++) sum += level[i];
		return sum;
	}
}
