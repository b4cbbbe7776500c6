package horae.health;

/**
 * One question of the check, read from raw/questions. The type names the element that it tests:
 * 1 wood, 2 fire, 3 earth, 4 golden, 5 water.
 */
public class Question {
	private String text;
	private int type;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
