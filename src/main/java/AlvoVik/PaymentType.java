package AlvoVik;

/**
 * How a debit card payment is made (its ordinal is parcelled by app.cards.PaymentInfo).
 */
public enum PaymentType {
    ONLINE,
    IN_PERSON
}
