/*
 * Project service object with no members of its own, inheriting CCloudBaseService behaviour.
 */
package selveria.c3d.cloud.common.client.api.project;

import selveria.c3d.cloud.common.client.api.CCloudBaseService;

public class CCloudProjectService extends CCloudBaseService {

}
