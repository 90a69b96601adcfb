/*
 * Two modes, EBusiness and ESocket. The enum carries no data or behavior.
 */
package unnamed;

public enum ProxyMode {
	EBusiness, ESocket;
}
