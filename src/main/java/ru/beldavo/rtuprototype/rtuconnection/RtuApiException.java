package ru.beldavo.rtuprototype.rtuconnection;

/**
 * Abstract base for checked exceptions of the RTU API.
 */
abstract public class RtuApiException extends Exception {

}
