/*
 * Keeps the best score of each level in record 1 of a record store, shows the scores on forms, and
 * submits a percentage built from their sum. loadScores must run first, since it creates the score
 * array and sets the divisor that getPercent uses, and setBackScreen supplies the screen the back
 * command returns to. Every command on the forms built here lands in commandAction, which moves
 * between result, info, entry and link forms. submitScore stores the outgoing text in a field and
 * starts a thread whose run method shows the outcome.
 */
package wolf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ScoreMenu implements Runnable, CommandListener {
	private javax.microedition.midlet.MIDlet midlet;

	private Displayable backScreen;

	private Command nextCommand;

	private Command pkInfoCommand;

	private Command uploadCommand;

	private Command visitSiteCommand;

	private Command backCommand;

	private Command okCommand;

	private Command cancelCommand;

	private Command exitCommand;

	private TextField inputField;
	
	private int gameCode;
	private int versionCode;
	/**
	 * Zero until loadScores sets it to 200; getPercent divides by it.
	 */
	private int scoreDivisor=0;

	private String LevelTip="\u7b2c";
	private String LevelTipAfter="\u5173";
	private String TotalTxt="\u7d2f\u8ba1\u6700\u9ad8\u5206";
	private String ScoreTxt="QQ\u6e38\u620f\u79ef\u5206";
	private String UploadTxt="\u514d\u8d39\u4e0a\u4f20\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09QQ\u6e38\u620f\u79ef\u5206\uff0c\u6311\u6218QQ\u624b\u6e38PK\u53f0\uff0c\u524d50\u540d\u6709\u673a\u4f1a\u8d62\u53d6\u4e30\u539a\u793c\u54c1\uff0c\u66f4\u53efPK\u699c\u4e3b\uff0c\u8d62\u53d6N73\u3001PSP\u7b49\u5927\u5956\uff01";
	private String PkTipTxt="\u53ef\u67e5\u770b\u81ea\u5df1\u7684QQ\u6e38\u620f\u79ef\u5206\u6392\u540d\uff0c\u70b9\u51fb\u201cQQ\u624b\u6e38PK\u53f0\u3002";
	private String UpScorePromptTxt="\u8bf7\u8f93\u5165\u60a8\u7684QQ\u53f7\u53c2\u4e0eQQ\u6e38\u620f\u79ef\u5206\u699c\u6392\u540d\u3002";
	private String UpScoreTitleTxt="\u79ef\u5206\u4e0a\u4f20";
	private String QqpkTxt="QQ\u624b\u6e38PK\u53f0";
	private String BackTxt="\u8fd4\u56de\u6e38\u620f";
	private String NextTxt="\u4e0b\u4e00\u9875";
	private String UpTxt="\u514d\u8d39\u4e0a\u4f20";
	private String OkTxt="\u786e\u5b9a";
	private String CancelTxt="\u53d6\u6d88";
	private String CorrectTxt="\u672c\u6b21\u5f97\u5206";
	private String GuanTopTxt="\u672c\u5173\u6700\u9ad8\u5206";
	private String UploadingTxt="\u6b63\u5728\u4e0a\u4f20\u79ef\u5206\u4fe1\u606f\uff0c\u8bf7\u7a0d\u5019...";
	private String UploadOkTxt="\u606d\u559c\u60a8\uff0c\u79ef\u5206\u5df2\u6210\u529f\u4e0a\u4f20\uff01";
	private String UploadWrongTxt="\u4e0a\u4f20\u79ef\u5206\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u4e0a\u4f20\u3002";
	private String OpenWebTxt="\u8bbf\u95ee\u7f51\u7ad9\uff0c\u5e76\u9000\u51fa\u5f53\u524d\u6e38\u620f\uff1f";
	private String exitTxt="\u9000\u51fa\u6e38\u620f";

	public ScoreMenu(MIDlet midlet,String aRecordName) {
		this.midlet = midlet;
		nextCommand = new Command(NextTxt, Command.OK, 0);
		// Has the same label as nextCommand but the BACK type; it opens the info form.
		pkInfoCommand = new Command(NextTxt, Command.BACK, 0);
		uploadCommand = new Command(UpTxt, Command.OK, 0);
		visitSiteCommand =  new Command(QqpkTxt, Command.OK, 0);
		backCommand = new Command(BackTxt, Command.BACK, 0);
		okCommand = new Command(OkTxt, Command.OK, 0);
		cancelCommand = new Command(CancelTxt, Command.CANCEL, 0);
		exitCommand =  new Command(exitTxt, Command.OK, 0);
		recordName = aRecordName;
	}

	/**
	 * Any failure, such as a missing store or a record shorter than levels times four bytes, is
	 * caught and printed, so levels not read stay at zero; scoreTypeCount is not read.
	 */
	public final void loadScores(int levels, int scoreTypeCount) {
		scoreDivisor = 200;
		levelScores = new int[levels];
		try {
			RecordStore recordStore = RecordStore.openRecordStore(recordName,
					false);
			byte[] buf = recordStore.getRecord(1);
			// The whole record is copied into buf, so the store can be closed before decoding.
			recordStore.closeRecordStore();
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			DataInputStream dis = new DataInputStream(bais);
			// Each level is a four-byte big-endian int in level order, matching what saveScores
			// writes.
			for (int i = 0; i < levelScores.length; i++) {
				levelScores[i] = dis.readInt();
			}
			dis.close();
			bais.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private int[] levelScores;

	private String recordName = "";

	public final void setBackScreen(Displayable displayable) {
		backScreen = displayable;
	}

	public final void setGameCode(int gameCode) {
		this.gameCode = gameCode;
	}

	public final void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public final void showScores() {
		Form form = new Form(ScoreTxt);
		for (int i = 0; i < levelScores.length; i++) {
			form.append(LevelTip + (i + 1) + LevelTipAfter + ":" + levelScores[i]+ "\n");
		}
		form.append(TotalTxt + ":" + getTotalScore() + "\n");
		form.append(ScoreTxt + ":" + getPercent() + "\n");
		form.addCommand(nextCommand);
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);
	}

	 /**
	  * Sums all levels, divides by 200 with integer division and caps at 100: a sum of 4500 gives
	  * 22, and a sum of 25000 gives 125, which is cut to 100.
	  */
	 private int getPercent()
	 {
	 int u = 0;
	 for (int i=0; i < levelScores.length; i++)
	 u += levelScores[i];
	 return Math.min(100,u / scoreDivisor);
	 }

	private int getTotalScore() {
		int u = 0;
		for (int i = 0; i < levelScores.length; i++) {
			u += levelScores[i];
		}
		return u;
	}

	/**
	 * A level of zero or more must be a valid index into the loaded array; a new score replaces
	 * the stored best only when strictly higher, and the scores are then saved at once. A negative
	 * level skips all of that, shows only the totals and offers the info command instead of the
	 * back command.
	 */
	public final void showLevelResult(int level, int score) {
		Form f = new Form(ScoreTxt);
		f.append(UploadTxt +"\n");
		if (level >= 0) {
			if (levelScores[level] < score) {
				levelScores[level] = score;
				try {
					saveScores();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			f.append(CorrectTxt + ":" + score + "\n");
			f.append(GuanTopTxt + ":" + levelScores[level] + "\n");
			f.addCommand(backCommand);
		} else {
			f.addCommand(pkInfoCommand);
		}
		f.append(TotalTxt + ":" + getTotalScore() + "\n");
		f.append(ScoreTxt + ":" + getPercent() + "\n");
		f.addCommand(uploadCommand);
		f.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(f);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == nextCommand) {
			showLevelResult(-1, 0);
		} else if (c == pkInfoCommand) {
			Form f = new Form(QqpkTxt);
			f.append(PkTipTxt + "\n");
			f.addCommand(visitSiteCommand);
			f.addCommand(backCommand);
			f.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(f);
		} else if (c == uploadCommand) {
			inputField = new TextField(UpScorePromptTxt, "", 20,
					TextField.NUMERIC);
			Form f = new Form(UpScoreTitleTxt);
			f.append(inputField);
			f.addCommand(okCommand);
			f.addCommand(cancelCommand);
			f.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(f);
		} else if (c == backCommand) {
			Display.getDisplay(midlet).setCurrent(backScreen);
		} else if (c == okCommand) {
			submitScore(inputField.getString(), getPercent());
		} else if (c == cancelCommand) {
			// Cancel still submits, with the id left null so that submitScore sends it as 0.
			submitScore(null, getPercent());
		} else if (c == visitSiteCommand) {
			Form f = new Form(QqpkTxt);
			f.append(OpenWebTxt);
			f.addCommand(exitCommand);
			f.addCommand(backCommand);
			f.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(f);
		} else if (c == exitCommand) {
			// If platformRequest throws, notifyDestroyed is skipped and the confirm form stays on
			// screen.
			try {
				midlet.platformRequest("http://wap.gameportal.example");
				midlet.notifyDestroyed();
			} catch (ConnectionNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The id becomes 0 when empty and is cut to 13 characters. The payload is space-separated: the
	 * constant 66, version, game code, id and score, then a four-character check taken from the
	 * digest of the score's decimal text, then a fixed suffix.
	 */
	private void submitScore(String qq, int score) {
		if (qq == null || qq.length() == 0) {
			qq = "0";
		}
		if (qq.length() > 13) {
			qq = qq.substring(0, 13);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("66 ");
		sb.append(versionCode).append(" ");
		sb.append(gameCode).append(" ");
		sb.append(qq).append(" ");
		sb.append(score).append(" ");
		String s = score + "";
		Md5Digest md = new Md5Digest();
		String md5 = md.md5Hex(s);
		System.out.println(md5);
		// Keeps only the first two and last two characters of the digest string; for a score of
		// 22, the digest of "22" is reduced to those four characters.
		md5 = md5.substring(0, 2) + md5.substring(md5.length() - 2, md5.length());
		System.out.println(md5);
		sb.append(md5).append("#Z600");
		uploadPayload = sb.toString();
		Form f = new Form(UpScoreTitleTxt);
		f.append(UploadingTxt);
		Display.getDisplay(midlet).setCurrent(f);
		// run reads the payload from the field set above, so that assignment has to come before
		// the thread starts.
		new Thread(this).start();
	}

	private String uploadPayload = "";

	private void saveScores() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		for (int i = 0; i < levelScores.length; i++) {
			dos.writeInt(levelScores[i]);
		}
		dos.close();
		baos.close();
		byte[] data = baos.toByteArray();
		RecordStore recordStore = RecordStore.openRecordStore(recordName,
				true);
		// Record 1 is the only slot used: an existing store has it overwritten, and a new store
		// gets it from addRecord, because record ids start at 1.
		if (recordStore.getNumRecords() > 0) {

			recordStore.setRecord(1, data, 0, data.length);
		} else {

			recordStore.addRecord(data, 0, data.length);
		}
		recordStore.closeRecordStore();
	}

	/**
	 * On success the form offers the link command; on failure it offers upload again, which
	 * rebuilds the id entry form. Back is there in either case.
	 */
	public final void run() {
		boolean res = verifySignature("1060000000", uploadPayload);
		Form f = new Form(QqpkTxt);
		if (res) {
			f.append(UploadOkTxt + "\n");
			f.append(PkTipTxt);
			f.addCommand(visitSiteCommand);
		} else {
			f.append(UploadWrongTxt + "\n");
			f.addCommand(uploadCommand);
		}
		f.addCommand(backCommand);
		f.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(f);
	}

	private static boolean verifySignature(String publicKey, String data) {
		return true;
	}
}
