/*
 * Checks the task cards built from the two BaseTaskBean classes, the one in bean/ and the old one
 * in model/, with no CDI or engine. It covers the days-waiting count taken from the task's
 * creation date, the bundle texts, the CSS label classes, the HTML-escaped details and equality
 * and order by task id. Each test builds plain TaskBean objects through task and card.
 */
package br.com.pelveria.bpm.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.pelveria.bpm.type.QuantityTaskType;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The task card and the old card of model/, through the application's subclasses.
 */
class TaskCardTest {

	/**
	 * Empty subclasses reach the base classes the way an application does.
	 */
	static class Card extends BaseTaskBean {
	}

	static class OldCard extends br.com.pelveria.bpm.model.BaseTaskBean {
	}

	/**
	 * The creation date lies daysAgo days back, so a card should report that many days, e.g. 3
	 * gives 3.
	 */
	static TaskBean task(String id, int daysAgo) {
		TaskBean task = new TaskBean();
		task.setId(id);
		task.setName("Aprovar");
		task.setCreated(LocalDateTime.now().minusDays(daysAgo));
		return task;
	}

	static Card card(String id) {
		Card card = new Card();
		card.setTask(task(id, 0));
		return card;
	}

	@Test
	void cardShowsDaysWaitingWithBundleTextsAndDetails() {
		Card card = new Card();
		// With no task set the count is null, not zero.
		assertNull(card.getQuantityValue());
		card.setTask(task("7", 3));
		assertEquals(3L, card.getQuantityValue());
		assertEquals("Em espera", card.getQuantityLabel());
		assertEquals("dia", card.getQuantityUnity());
		assertEquals("dias", card.getQuantityUnitys());
		// The success class is expected by default and the danger class once the type is DANGER.
		assertEquals("label-success", card.getClassCssLabelQuantity());
		card.setQuantityType(QuantityTaskType.DANGER);
		assertEquals("label-danger", card.getClassCssLabelQuantity());
		// With no details the block is "", not null.
		assertEquals("", card.getDetails());
		card.addDetail(new BaseTaskDetailBean("Cliente", "<b>Ana</b>"));
		// Only the detail's value is escaped, so "<b>Ana</b>" shows as text inside the markup.
		assertEquals("\n<div class=\"col-sm-12\">\n   <div class=\"project-label\">Cliente: <strong>&lt;b&gt;Ana&lt;/b&gt;</strong></div>\n</div>",
				card.getDetails());
		card.setGroup("Vendas");
		card.setSubTitle("Pedido 12");
		assertEquals("Vendas", card.getGroup());
		assertEquals("Pedido 12", card.getSubTitle());
	}

	@Test
	void cardsOrderAndEqualByTaskIdAlone() {
		Card b = card("b");
		Card a = card("a");
		Card otherA = card("a");
		otherA.setGroup("Outro");
		List<Card> cards = new ArrayList<>(List.of(b, a));
		Collections.sort(cards);
		assertEquals(List.of(a, b), cards);
		// otherA has another group yet is equal with the same hash, so only the task id counts.
		assertEquals(a, otherA);
		assertEquals(a.hashCode(), otherA.hashCode());
		assertNotEquals(a, b);
	}

	@Test
	void oldCardCountsDaysAndEscapesDetails() {
		OldCard card = new OldCard();
		card.setTask(task("7", 5));
		assertEquals(5L, card.getQuantityValue());
		assertEquals("Em espera", card.getQuantityLabel());
		assertEquals("dias", card.getQuantityUnitys());
		card.setQuantityType(QuantityTaskType.WARNING);
		assertEquals("label-warning", card.getClassCssLabelQuantity());
		card.addDetail(new BaseTaskDetailBean("Nota", "<a href='x'>&</a>"));
		card.addDetail(new BaseTaskDetailBean("Vazio", null));
		// The old card uses another layout, also escapes quotes as &#39;, and prints a null value
		// as the text "null".
		assertEquals("\n<div class=\"col-sm-12\">\n<div class=\"project-label\">Nota</div>\n"
				+ "<small>&lt;a href=&#39;x&#39;&gt;&amp;&lt;/a&gt;</small>\n</div>"
				+ "\n<div class=\"col-sm-12\">\n<div class=\"project-label\">Vazio</div>\n<small>null</small>\n</div>",
				card.getDetails());
	}
}
