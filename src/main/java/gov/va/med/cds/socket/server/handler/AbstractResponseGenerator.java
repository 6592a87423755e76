package gov.va.med.cds.socket.server.handler;

/**
 * The base of the response generators.
 */
public abstract class AbstractResponseGenerator implements ResponseGeneratorInterface {
}
