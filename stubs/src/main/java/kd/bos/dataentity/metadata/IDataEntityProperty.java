// Stand-in of the host platform's API (kd.bos), not the project's code: see README, "stubs/".
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    LocaleString getDisplayName();
}
