/*
 * Thrown with a PaymentInfo; its message is prefixed with "payment_required: ".
 */
package de.quarinix.briefing

class PaymentRequiredException(val info: PaymentInfo) : Exception("payment_required: " + info.message)
