package fr.belmerix.gind.transport.protocols.soap.handler.interceptor;

/**
 * The common type of the interceptors that a SOAPSender runs on each request, response or fault.
 */
public interface SOAPInterceptor {
}
