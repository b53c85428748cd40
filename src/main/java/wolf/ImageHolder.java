/*
 * Holds one loaded image with its cached width and height; loadImage returns 0 on success and -1
 * on an IOException.
 */
package wolf;

final class ImageHolder {

	// 加载图像
	public final int loadImage(String iname) {
		try {
			image = javax.microedition.lcdui.Image.createImage(iname);
			width = image.getWidth();
			height = image.getHeight();
		} catch (java.io.IOException e) {
			return -1;
		}
		return 0;
	}

	public javax.microedition.lcdui.Image image = null; //图像

	int width; //图像宽度

	int height; //图像高度
}
