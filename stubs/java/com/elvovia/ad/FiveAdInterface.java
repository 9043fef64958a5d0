// Stand-in for the Five ad SDK's com.elvovia.ad.FiveAdInterface (an ad network that cannot run here): the
// ad handed to FiveAdListener callbacks. The project reads none of its members.
package com.elvovia.ad;

public interface FiveAdInterface {
}
