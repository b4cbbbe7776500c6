/*
 * Fills a caller-owned list with one Question per question element, through SAX callbacks.
 * startElement makes the Question and reads its type, characters gathers text, and endElement
 * stores the trimmed text and adds the question.
 */
package horae.health;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads raw/questions, <question type="1">text</question> elements, into the list it is given.
 */
public class QuestionHandler extends DefaultHandler {
	private List<Question> questions;
	private Question question;
	private StringBuilder text = new StringBuilder();

	public QuestionHandler(List<Question> questions) {
		this.questions = questions;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if (qName.equals("question")) {
			question = new Question();
			// A missing or non-numeric type attribute makes parseInt throw NumberFormatException
			// out of the handler.
			question.setType(Integer.parseInt(attributes.getValue("type")));
			// Text is cleared only here, so anything read between questions is dropped before the
			// next one collects.
			text.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("question")) {
			question.setText(text.toString().trim());
			questions.add(question);
		}
	}
}
