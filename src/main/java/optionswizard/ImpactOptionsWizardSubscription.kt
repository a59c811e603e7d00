package optionswizard

/**
 * The options wizard web app's subscription is the TortaRex one (conid exchange = its record id,
 * leg sec type = its strategy, sent as the "legSecType" URL parameter; symbol the same).
 */
typealias ImpactOptionsWizardSubscription = app.tortarex.TortaRexSubscription
