package com.lenovo.leos.cloud.sync.common.auto.configure.entity;

public enum NetworkStrategyEnum {
    NW2G(1),
    NW3G(2),
    WIFI(3);
    
    private Integer networkStrategy;
    
    private NetworkStrategyEnum(Integer networkStrategy){
        this.networkStrategy = networkStrategy;
    }

    /**
     * Null or 0 maps to WIFI (3). Any other value with no match returns null.
     */
    public static NetworkStrategyEnum getEnum(Integer fNetworkStrategy){
        Integer networkStrategy = fNetworkStrategy;
        if(networkStrategy == null || networkStrategy == 0){
            networkStrategy = 3;
        }
        NetworkStrategyEnum[] nseArr = NetworkStrategyEnum.values();
        for(NetworkStrategyEnum nse : nseArr){
            // equals compares Integer values; == would compare boxed references.
            if(nse.getNetworkStrategy() != null && nse.getNetworkStrategy().equals(networkStrategy)){
                return nse;
            }
        }
        return null;
    }
    
    public Integer getNetworkStrategy() {
        return networkStrategy;
    }

    public void setNetworkStrategy(Integer networkStrategy) {
        this.networkStrategy = networkStrategy;
    }

}
