/*
 * Empty marker interface for service definitions.
 */
package velvirio.sc_network.basebean;

public interface BaseService {
}
