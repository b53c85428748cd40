package wolf;

// 替身（stand-in）：代替游戏随附的短信计费 SDK，该 SDK 在此无法获得。
// 它从不扣费：每次付费请求都回答“未付费”(1)；只有测试自己的调用 (answerPaid) 能让它回答“已付费”(0)。
// Stand-in for the SMS billing SDK the game was sold with: every payment request is
// answered unpaid, unless a test's own call has set it to answer paid.
public final class SoundPlayer
{
	private byte[] config;        // /1.sdat：计费代码与价格
	private String configType;
	private PlayScene listener;
	private static boolean paid;
	private int[] counts = new int[5];

	public final void load(byte[] data, String type)
	{
		this.config = data;
		this.configType = type;
	}

	public final void setListener(PlayScene listener)
	{
		this.listener = listener;
	}

	// code 0、2：商店道具（1 元、2 元）；1：复活；3、4：开启关卡
	public final void send(int code)
	{
		if (paid)
		{
			this.counts[code]++;
		}
		this.listener.onPaymentResult(code, paid ? 0 : 1);
	}

	public final int getCount(int code)
	{
		return this.counts[code];
	}

	// 仅供测试调用
	static void answerPaid(boolean answer)
	{
		paid = answer;
	}
}
