public class Settings{

	public int longValue;
	public int doValue;
	public int mode;
	public byte elseValue;
	public int charValue;
	public int forValue;
	public int byteValue;
	public int caseValue;
	public int gotoValue;
	public int intValue;
	public int tryValue;
	public int ifValue;
	public int newValue;
	/**
	 * The mode argument is ignored, and the mode field keeps its default of 0.
	 */
	public Settings(byte mode){
	}
	
}
