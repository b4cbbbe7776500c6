/*
 * Fills a caller-owned list with one Recipes per recipe element, through SAX callbacks. The title
 * and content end tags set fields on the open recipe, and the recipe end tag adds it, so both must
 * sit inside a recipe.
 */
package horae.health;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads raw/recipes1 to raw/recipes5, <recipe> elements holding title and content, into the list
 * it is given.
 */
public class RecipesHandler extends DefaultHandler {
	private List<Recipes> recipes;
	private Recipes recipe;
	private StringBuilder text = new StringBuilder();

	public RecipesHandler(List<Recipes> recipes) {
		this.recipes = recipes;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if (qName.equals("recipe")) {
			recipe = new Recipes();
		}
		// Clearing at every start tag keeps each field to its own element's text, so whitespace
		// between title and content is not carried into content.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("title")) {
			recipe.setTitle(text.toString().trim());
		} else if (qName.equals("content")) {
			recipe.setContent(text.toString().trim());
		} else if (qName.equals("recipe")) {
			recipes.add(recipe);
		}
	}
}
