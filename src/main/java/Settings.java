/**
 * Plain holder of public numeric fields, all starting at zero, set and read directly.
 */
public class Settings{

	public int maxSpeed;
	public int halfWidth;
	public int mode;
	public byte elseValue;
	public int x;
	public int speed;
	public int state;
	public int y;
	public int flameFrame;
	public int fireCounter;
	public int autofire;
	public int halfHeight;
	public int shield;
	/**
	 * The mode argument is not stored; the mode field stays zero until assigned.
	 */
	public Settings(byte mode){
	}
	
}
