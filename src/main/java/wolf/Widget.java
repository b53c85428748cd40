/*
 * Defines the abstract base for controls and scenes, each bound to a canvas, updated, fed taps and
 * released, along with shared screen geometry. Also provides a helper that wraps text into lines
 * that fit a pixel width. wrapText walks the string one line at a time: it guesses a character
 * count, trims or grows it by measured width, cuts at newlines, and shifts punctuation so that it
 * does not open or close a line badly.
 */
package wolf;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 所有控件与场景的基类
 * 
 */
abstract class Widget {
	public Widget(){
	}

	public abstract void bind(GameCanvas canvas);

	public abstract void update();

	public abstract void handleTap(int pressed, int held);
	public abstract void release();

	
	

	
	/**
	* 将字符串分割成若干行，并以字符串Vector的形式保存
	*/
	
	public static Vector wrapText(String s, int width, Font font){
	    Vector verVec = new Vector();

	    // Example: a width of 176 with four characters measuring 48 pixels gives 14 characters;
	    // the floor of 1 keeps the loop moving on narrow widths.
	    int charsPerLine = Math.max(1, width*4/font.stringWidth("中文示例".substring(0,4)));//根据4个汉字的宽度估算一行的字数
	    // lineCount holds the index in s where the next line begins, and sbLen holds that line's
	    // length.
	    int lineCount = 0;
	    int lineBreakPos = 0;
	    int sbLen = 0;
	    int strLen = s.length();
	    StringBuffer tmpStrBuffer = new StringBuffer(); //一行字符串

	    String charEnd = "，。”！：？’、；";
	    String charStart = "“‘";
	    while(lineCount < s.length ()){
	        tmpStrBuffer.setLength(0); //设置长度为0，重新使用

	        int str_br_index;
	        int str_br_index2;

	        if (lineCount + charsPerLine >= strLen){ //剩余字符串长度小于限定宽度
	            tmpStrBuffer.append(s.substring(lineCount));
	            sbLen = strLen - lineCount;
	        }else{
	            tmpStrBuffer.append(s.substring(lineCount, lineCount + charsPerLine));
	            sbLen = tmpStrBuffer.length();
	            if(-1 != (str_br_index = tmpStrBuffer.toString().indexOf('\n'))){ //字符串含有换行符
	                sbLen = str_br_index + 1;
	                tmpStrBuffer.setLength(sbLen);
	            }
	            else if (font.stringWidth(tmpStrBuffer.toString()) < width){ //字符串少于一行的宽度
	            	char tmpChar;
	                for (int i = lineCount + sbLen; i < strLen; i++){ //逐字比较
	                    tmpChar = s.charAt(i);
	                    tmpStrBuffer.append(tmpChar);
	                    sbLen++;
	                    if (tmpChar == '\n'){//分段处理，一段一段继续处理
	                        break;
	                    }else if (font.stringWidth(tmpStrBuffer.toString()) > width){//本行最后一个字符回退
	                        sbLen--;
	                        tmpStrBuffer.setLength(sbLen);
	                        break;
	                    }
	                    if (font.stringWidth(tmpStrBuffer.toString()) == width){ //本行长度满
	                        break;
	                    }
	                }
	            }
	        }
	        
	        // Text after a newline in the chunk is dropped from this line and scanned again on the
	        // next pass.
	        if (-1 != (str_br_index2 = tmpStrBuffer.toString().indexOf('\n'))){
	            if (str_br_index2 > 0){
	                tmpStrBuffer.setLength(str_br_index2);
	                verVec.addElement(tmpStrBuffer.toString());
	                if (lineCount + str_br_index2 >= strLen - 1){//本行为最后一行
	                    verVec.addElement(" "); //后面添加一个空格
	                }
	            }
	            else if (str_br_index2 == 0){//本行只含有换行符,添加一个空格
	                verVec.addElement(" ");
	            }
	            //以后字符串忽略本换行符
	            lineCount += str_br_index2 + 1;
	        }else{
	            //下一行开头为标点时，本行回退一个字符
	            if (lineCount + sbLen < strLen ){
	                if (charEnd.indexOf(s.charAt(lineCount + sbLen)) != -1){
	                    // Pulling the last character down along with the punctuation keeps that
	                    // punctuation from starting the next line.
	                    sbLen--;
	                    tmpStrBuffer.setLength(sbLen);
	                }
	            }
	            //本行最后一字为 “ 或 ‘ 时，回退一个字符
	            if (sbLen > 1 && charStart.indexOf(s.charAt(lineCount + sbLen - 1)) != -1){
	                sbLen--;
	                tmpStrBuffer.setLength(sbLen);
	            }
	            verVec.addElement(tmpStrBuffer.toString());
	            lineCount += sbLen;
	            if (lineCount + 1 < strLen && s.charAt(lineCount) == '\n'){//本行最后一个字符的下一个为换行符,将换行符舍去
	                lineCount++;
	            }
	        }

	    }//end while
	    return verVec;
	}
	
	
	
	
	
	GameCanvas canvas;
	Graphics graphics;
	byte kind;//控件类型
	int layer;
	Vector children;//子控件
	//屏幕尺寸与中心点
	static int screenWidth = GameCanvas.screenWidth;
	static int screenHeight = GameCanvas.screenHeight;
	static int centerX = screenWidth/2;
	static int centerY = screenHeight/2;
	
	static int offsetX(int x){
	    return (x + 32);
	}
	static int offsetY(int y){
	    return (y + 50);
	}

}
