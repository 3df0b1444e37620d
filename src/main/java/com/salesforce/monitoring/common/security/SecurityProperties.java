/*
 * Groups the dynamic and static store settings that SecurityConfiguration reads when creating its
 * two providers; either stays null if never set.
 */
package com.salesforce.monitoring.common.security;

public class SecurityProperties {
  DynamicStoreProperties dynamicProps;

  StaticStoreProperties staticProps;

  public DynamicStoreProperties getDynamicProps() {
    return dynamicProps;
  }

  public void setDynamicProps(DynamicStoreProperties dynamicProps) {
    this.dynamicProps = dynamicProps;
  }

  public StaticStoreProperties getStaticProps() {
    return staticProps;
  }

  public void setStaticProps(StaticStoreProperties staticProps) {
    this.staticProps = staticProps;
  }
}
