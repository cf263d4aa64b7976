package selveria.c3d.core.scenario.manager;

/**
 * A saved instance of a static timeline: its key in the snapshots table, its name and the key of
 * its timeline.
 */
public class CInstanceData {

	private String key;

	private String name;

	private String scenarioKey;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScenarioKey() {
		return scenarioKey;
	}

	public void setScenarioKey(String scenarioKey) {
		this.scenarioKey = scenarioKey;
	}
}
