// Stand-in for the card-scanner SDK's Card: the scan result that the scanner hands back, holding
// the card number, expiry date and holder name.
package cards.pay.paycardsrecognizer.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class Card implements Parcelable {
    private final String cardNumber;
    private final String expirationDate;
    private final String cardHolderName;

    public Card(String cardNumber, String expirationDate, String cardHolderName) {
        this.cardNumber = cardNumber;
        this.expirationDate = expirationDate;
        this.cardHolderName = cardHolderName;
    }

    public String getCardNumber() { return cardNumber; }

    public String getExpirationDate() { return expirationDate; }

    public String getCardHolderName() { return cardHolderName; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardNumber);
        dest.writeString(expirationDate);
        dest.writeString(cardHolderName);
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in.readString(), in.readString(), in.readString());
        }

        @Override
        public Card[] newArray(int size) { return new Card[size]; }
    };
}
