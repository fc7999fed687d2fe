/* Stand-in for the process-engine client API (filenet.vw.api): an event log definition. */
package filenet.vw.api;

public class VWLogDefinition extends Store {
}
