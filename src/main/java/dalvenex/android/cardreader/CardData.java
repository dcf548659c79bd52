/*
 * Holds one card reading: when it was read, the card number, type, object id and value, plus a
 * sent flag and result fields. toCommandString and the string constructor convert to and from one
 * tab-separated line in that field order, with the date as epoch milliseconds.
 */
package dalvenex.android.cardreader;

import java.util.Date;

/**
 * カードを読み取った結果
 */
public class CardData {

	public CardData(Date aReadDate, int aCardNumber, String aCardType, String aCardObjectId, String aCardValue) {
		this.readDate = aReadDate;
		this.cardNumber = aCardNumber;
		this.cardType = aCardType;
		this.cardObjectId = aCardObjectId;
		this.cardValue = aCardValue;
		this.sent = false;
	}

	/**
	 * Only the five tab-separated fields are restored; sent stays false and startNumber,
	 * runnerName and managedResult stay null.
	 */
	public CardData(String aCommandString) {
		String[] elements = aCommandString.split("\t");

		this.readDate = new Date(Long.parseLong(elements[0]));
		this.cardNumber = Integer.parseInt(elements[1]);
		this.cardType = elements[2];
		this.cardObjectId = elements[3];
		this.cardValue = elements[4];
	}

	public String toCommandString() {

		return new StringBuilder(Long.toString(this.readDate.getTime()))
				.append("\t").append(Integer.toString(this.cardNumber))
				.append("\t").append(this.cardType)
				.append("\t").append(this.cardObjectId)
				.append("\t").append(this.cardValue)
				.toString();
	}

	public Date readDate;

	public int cardNumber;

	public String cardType;

	public String cardObjectId;

	public String cardValue;

	public boolean sent;

	public String startNumber;

	public String runnerName;

	public String managedResult;
}
