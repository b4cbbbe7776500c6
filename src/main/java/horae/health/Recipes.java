/*
 * Holds a recipe's title and content, both set by RecipesHandler from the parsed text.
 */
package horae.health;

/** One recipe, read from raw/recipes1 to raw/recipes5. */
public class Recipes {
	private String title;
	private String content;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
