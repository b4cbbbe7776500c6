/*
 * Fills a caller-owned list with one Result per result element, through SAX callbacks. The type
 * comes from the type attribute and the title, subTitle and content from child elements, and the
 * result is added at its end tag.
 */
package horae.health;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads raw/results, <result type="n"> elements holding title, subTitle and content, into the
 * list it is given.
 */
public class ResultHandler extends DefaultHandler {
	private List<Result> results;
	private Result result;
	private StringBuilder text = new StringBuilder();

	public ResultHandler(List<Result> results) {
		this.results = results;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if (qName.equals("result")) {
			result = new Result();
			// parseInt throws NumberFormatException when type is missing or not a number.
			result.setType(Integer.parseInt(attributes.getValue("type")));
		}
		// Reset at every start tag, so each child element ends holding only its own text.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("title")) {
			result.setTitle(text.toString().trim());
		} else if (qName.equals("subTitle")) {
			result.setSubTitle(text.toString().trim());
		} else if (qName.equals("content")) {
			result.setContent(text.toString().trim());
		} else if (qName.equals("result")) {
			results.add(result);
		}
	}
}
